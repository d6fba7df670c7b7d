package com.garritec.route;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_fg = 0x7f07005d;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        private mipmap() {}
    }

    public static final class layout {
        public static int nav = 0x7f0c001f;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        private string() {}
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050036;
        public static int lens = 0x7f050037;
        public static int lens_dim = 0x7f050039;
        public static int lens_hot = 0x7f05003a;
        public static int lens_rule = 0x7f05003c;
        private color() {}
    }

    public static final class id {
        public static int dest = 0x7f09004d;
        public static int dial = 0x7f09004e;
        public static int far = 0x7f090056;
        public static int foot = 0x7f090057;
        public static int head = 0x7f09005b;
        public static int street = 0x7f090094;
        public static int what = 0x7f0900b8;
        private id() {}
    }

    public static final class style {
        public static int Theme_Glim = 0x7f0f010a;
        private style() {}
    }
}
