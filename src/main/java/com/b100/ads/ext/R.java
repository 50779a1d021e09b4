package com.b100.ads.ext;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_collap_hide = 0x7f0801f0;

        private drawable() {}
    }
}
