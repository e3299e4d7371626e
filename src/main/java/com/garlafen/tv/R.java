package com.garlafen.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int tv_banner = 0x7f050066;
        public static int ic_launcher_foreground = 0x7f050058;

        private drawable() {}
    }

    public static final class color {
        public static int kplay_bg = 0x7f03000c;
        public static int kplay_accent = 0x7f03000b;

        private color() {}
    }

    public static final class string {
        public static int download_channel_name = 0x7f0c000d;
        public static int app_name = 0x7f0c0001;

        private string() {}
    }

    public static final class style {
        public static int Theme_KPlayTV = 0x7f0d002f;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {}
    }
}
