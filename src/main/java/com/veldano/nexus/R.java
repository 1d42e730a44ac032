package com.veldano.nexus;

public final class R {
    private R() {}
    public static final class color {
        public static int launcher_veldano_background = 0x7F010000;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_veldano = 0x7F020000;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher_veldano = 0x7F030000;
        private mipmap() {}
    }
}
