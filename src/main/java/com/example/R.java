package com.example;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020012;
        public static int purple_500 = 0x7f020013;
        public static int purple_700 = 0x7f020014;
        public static int teal_200 = 0x7f020015;
        public static int teal_700 = 0x7f020016;
        public static int white = 0x7f020019;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_indicator_dot = 0x7f040002;
        public static int bg_indicator_dot_always = 0x7f040003;
        public static int bg_indicator_dot_prevent = 0x7f040004;
        public static int bg_overlay_pill = 0x7f040005;
        public static int ic_launcher_background = 0x7f040021;
        public static int ic_launcher_foreground = 0x7f040022;
        public static int img_app_icon_1785218624562 = 0x7f040023;
        public static int img_hero_banner_1785218651865 = 0x7f040024;
    }

    public static final class id {
        private id() {}

        public static int compactIndicator = 0x7f05002e;
        public static int tvOverlayAppName = 0x7f05005f;
        public static int tvOverlayMode = 0x7f050060;
    }

    public static final class layout {
        private layout() {}

        public static int layout_overlay_badge = 0x7f070003;
        public static int layout_overlay_badge_compact = 0x7f070004;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility_service_config = 0x7f0d0000;
        public static int backup_rules = 0x7f0d0001;
        public static int data_extraction_rules = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int accessibility_service_description = 0x7f0a0000;
        public static int app_name = 0x7f0a0002;
    }

    public static final class style {
        private style() {}

        public static int Theme_MyApplication = 0x7f0b000a;
    }
}
