package com.veldano.nexus.input;

/** Thresholds alpha coverage to opaque white or fully transparent. */
final class AndroidTahomaMonoMaskPolicy {
    private AndroidTahomaMonoMaskPolicy() {}

    static int toBinaryWhiteArgb(int argb) {
        int coverage = (argb >>> 24) & 0xFF;
        // Alpha 128 and above becomes opaque white; 127 and below becomes 0, whatever the color.
        return coverage >= 128 ? 0xFFFFFFFF : 0;
    }
}
