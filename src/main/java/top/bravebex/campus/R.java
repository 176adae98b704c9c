package top.bravebex.campus;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int widget_dot = 0x7f040021;
        public static int widget_preview = 0x7f040022;
        public static int widget_bg = 0x7f040019;
        public static int ic_launcher = 0x7f040006;
        public static int ic_stat_update = 0x7f040007;

        public static int widget_art_dune = 0x7f040016;
        public static int widget_art_mint = 0x7f040017;
        public static int widget_art_night = 0x7f040018;
        public static int widget_art_aurora = 0x7f040015;
        public static int widget_bg_forest = 0x7f04001b;
        public static int widget_bg_sand = 0x7f040020;
        public static int widget_bg_plum = 0x7f04001f;
        public static int widget_bg_navy = 0x7f04001e;
        public static int widget_bg_light = 0x7f04001d;
        public static int widget_bg_black = 0x7f04001a;
        public static int widget_bg_glass = 0x7f04001c;
    }

    public static final class layout {
        private layout() {}
        public static int widget_today = 0x7f07000c;
        public static int widget_today_mono = 0x7f07000d;
        public static int widget_today_serif = 0x7f07000e;
        public static int widget_frame = 0x7f07000b;
    }

    public static final class id {
        private id() {}
        public static int widget_root = 0x7f05006a;
        public static int widget_bg_img = 0x7f050061;
        public static int widget_scrim = 0x7f05006e;
        public static int widget_head = 0x7f050068;
        public static int widget_week = 0x7f050070;
        public static int widget_date = 0x7f050063;
        public static int widget_dot = 0x7f050065;
        public static int widget_foot = 0x7f050067;
        public static int widget_status = 0x7f05006f;

        public static int widget_divider = 0x7f050064;
        public static int widget_content = 0x7f050062;
        public static int widget_meta = 0x7f050069;

        public static int f0 = 0x7f050033;
        public static int f1 = 0x7f050034;
        public static int f2 = 0x7f050035;
        public static int f3 = 0x7f050036;
        public static int widget_flip = 0x7f050066;
        public static int frame_img = 0x7f050038;

        public static int widget_row1 = 0x7f05006b;
        public static int widget_row2 = 0x7f05006c;
        public static int widget_row3 = 0x7f05006d;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080001;
        public static int widget_label = 0x7f08005d;
        public static int widget_desc = 0x7f08005c;
        public static int wallpaper_dyn_desc = 0x7f08005b;
    }

    public static final class style {
        private style() {}
        public static int Theme_Campus = 0x7f09000a;
    }

    public static final class xml {
        private xml() {}
        public static int widget_today_info = 0x7f0b0003;
        public static int wallpaper_dyn = 0x7f0b0002;
        public static int file_paths = 0x7f0b0000;
    }
}
