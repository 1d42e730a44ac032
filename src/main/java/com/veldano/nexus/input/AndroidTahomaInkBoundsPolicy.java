package com.veldano.nexus.input;

/**
 * Bitmap geometry for the Android Tahoma fonts.
 *
 * <p>The bitmap is expanded to include all glyph ink around the baseline, with one
 * row of slack above and below.</p>
 */
final class AndroidTahomaInkBoundsPolicy {
    private AndroidTahomaInkBoundsPolicy() {}

    /** Accumulates the vertical ink extent of glyphs relative to the baseline. */
    static final class VerticalLayout {
        private final int baseline;
        private int minY;
        private int maxY;

        /**
         * Ascent is measured upward as a negative value. With ascent -12 and descent 3, the
         * baseline is 12 and the initial extent is 0..15.
         */
        VerticalLayout(int ascent, int descent) {
            baseline = -ascent;
            minY = 0;
            maxY = Math.max(0, descent - ascent);
        }

        void includeInk(int top, int bottomExclusive) {
            // Empty ink ranges change nothing.
            if (bottomExclusive <= top) return;
            minY = Math.min(minY, baseline + top);
            maxY = Math.max(maxY, baseline + bottomExclusive);
        }

        int bitmapTop() { return minY - 1; }
        /**
         * Never below 1. With extent 0..15 the top is -1 and the height is 18.
         */
        int bitmapHeight() { return Math.max(1, maxY - minY + 3); }
        int bitmapBaseline() { return baseline - bitmapTop(); }
    }
}
