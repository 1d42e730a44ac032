package com.veldano.nexus.input;

/// Oversampling factor for Android TTF glyph rasterization.
///
/// Only when oversampling is enabled: 3x up to 32 px, 2x up to 48 px,
/// otherwise (and outside 1..MAX_PAINT_PX) 1x.
final class AndroidTtfRasterScalePolicy {
    static final int MAX_PAINT_PX = 96;

    private AndroidTtfRasterScalePolicy() {}

    static int scale(int nominalPixelSize, boolean oversample) {
        if (!oversample) return 1;
        // Non-positive or oversized sizes skip oversampling. E.g. 40 px renders at 2x and 80 px at
        // 1x.
        if (nominalPixelSize <= 0 || nominalPixelSize > MAX_PAINT_PX) return 1;
        if (nominalPixelSize <= 32) return 3;
        if (nominalPixelSize <= 48) return 2;
        return 1;
    }
}
