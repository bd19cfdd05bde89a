package com.pelbera.companion;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f080000;

        private layout() {}
    }

    public static final class id {
        public static int workerUrl = 0x7f06004d;
        public static int podIp     = 0x7f060035;
        public static int token     = 0x7f06004b;
        public static int save      = 0x7f060038;
        public static int status    = 0x7f060039;

        private id() {}
    }

    public static final class string {
        public static int app_title         = 0x7f0a0002;
        public static int save_and_sync     = 0x7f0a0007;
        public static int hint_pod_ip       = 0x7f0a0004;
        public static int hint_token        = 0x7f0a0005;
        public static int hint_worker_url   = 0x7f0a0006;
        public static int app_subtitle      = 0x7f0a0001;
        public static int default_worker_url = 0x7f0a0003;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_fg = 0x7f050000;
        private drawable() {}
    }

    public static final class color {
        public static int icon_bg = 0x7f030002;
        private color() {}
    }
}
