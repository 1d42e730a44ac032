package com.veldano.nexus.input;

/** Decides whether the Tahoma rasterizer keeps glyph color. */
final class AndroidTahomaRasterColorPolicy {
    private AndroidTahomaRasterColorPolicy() {}

    static boolean preserveColor(boolean forceColor, boolean rasterHasColor) {
        // Color is kept when the raster has it or the caller forces it.
        return rasterHasColor || forceColor;
    }
}
