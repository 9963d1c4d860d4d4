package com.pelbenia.hookscan.watch;

public final class R {
    public static final class style {
        public static int HookScanTheme = 2130837504;

        private style() {
        }
    }

    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2130771968;

        private mipmap() {
        }
    }
}
