package com.pellavan.home;

public final class R {
    private R() {
    }

    public static final class color {
        public static int logo_yellow = 0x7f020004;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040007;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }
}
