package com.veldano.nexus.input;

/**
 * Glyph-advance rounding for the Android Tahoma presets.
 *
 * <p>Legacy presets floor the advance (with a small tolerance); the others round it
 * to the nearest integer. Non-finite advances resolve to 0.</p>
 */
final class AndroidTahomaGlyphAdvancePolicy {
    private AndroidTahomaGlyphAdvancePolicy() {}

    static int resolve(float advance, boolean legacyQuantized) {
        if (Float.isNaN(advance) || Float.isInfinite(advance)) return 0;
        // The tolerance makes 6.99995 floor to 7. Round sends 6.5 to 7 and -6.5 to -6.
        return legacyQuantized ? (int)Math.floor(advance + 0.0001) : Math.round(advance);
    }
}
