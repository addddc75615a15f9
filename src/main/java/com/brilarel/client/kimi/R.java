package com.brilarel.client.kimi;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int dl_bg = 0x7f010000;
        public static int server_bg = 0x7f010001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_background = 0x7f020001;
        public static int ic_launcher_foreground = 0x7f020002;
    }
}
