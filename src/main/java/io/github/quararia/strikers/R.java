package io.github.quararia.strikers;

public final class R {
    private R() {}

    public static final class drawable {
        public static int fundo = 0x7f020000;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_foreground = 0x7f030001;
        public static int ic_launcher_round = 0x7f030002;
        private mipmap() {}
    }

    public static final class color {
        public static int accent = 0x7f010000;
        public static int ink = 0x7f010001;
        public static int ink_dim = 0x7f010002;
        public static int pitch = 0x7f010003;
        private color() {}
    }

    public static final class string {
        public static int about_note = 0x7f040000;
        public static int aniso = 0x7f040001;
        public static int aniso_help = 0x7f040002;
        public static int app_name = 0x7f040003;
        public static int app_subtitle = 0x7f040004;
        public static int aspect = 0x7f040005;
        public static int aspect_help = 0x7f040006;
        public static int controls_note = 0x7f040007;
        public static int copied = 0x7f040008;
        public static int copy_path = 0x7f040009;
        public static int data_missing = 0x7f04000a;
        public static int deadzone = 0x7f04000b;
        public static int deadzone_help = 0x7f04000c;
        public static int disc_found = 0x7f04000d;
        public static int done = 0x7f04000e;
        public static int downloading = 0x7f04000f;
        public static int dpad = 0x7f040010;
        public static int driver_failed = 0x7f040011;
        public static int driver_installed = 0x7f040012;
        public static int driver_removed = 0x7f040013;
        public static int driver_system = 0x7f040014;
        public static int driver_system_sub = 0x7f040015;
        public static int drivers_download_note = 0x7f040016;
        public static int drivers_intro = 0x7f040017;
        public static int drivers_restart_note = 0x7f040018;
        public static int drv_a8xx_desc = 0x7f040019;
        public static int drv_general_desc = 0x7f04001a;
        public static int drv_qualcomm_desc = 0x7f04001b;
        public static int flag_country = 0x7f04001c;
        public static int flag_credit = 0x7f04001d;
        public static int flag_motto = 0x7f04001e;
        public static int fps_help = 0x7f04001f;
        public static int fps_limit = 0x7f040020;
        public static int fps_unlimited = 0x7f040021;
        public static int game_folder = 0x7f040022;
        public static int game_note = 0x7f040023;
        public static int grant_all_files = 0x7f040024;
        public static int hud = 0x7f040025;
        public static int hud_help = 0x7f040026;
        public static int import_zip = 0x7f040027;
        public static int import_zip_sub = 0x7f040028;
        public static int ini_write_failed = 0x7f040029;
        public static int installing = 0x7f04002a;
        public static int language = 0x7f04002b;
        public static int language_system = 0x7f04002c;
        public static int msaa = 0x7f04002d;
        public static int need_all_files = 0x7f04002e;
        public static int no_assets_included = 0x7f04002f;
        public static int no_file_picker = 0x7f040030;
        public static int off = 0x7f040031;
        public static int opacity = 0x7f040032;
        public static int play = 0x7f040033;
        public static int res_follow = 0x7f040034;
        public static int res_help = 0x7f040035;
        public static int res_internal = 0x7f040036;
        public static int res_original = 0x7f040037;
        public static int right_stick = 0x7f040038;
        public static int sec_about = 0x7f040039;
        public static int sec_add = 0x7f04003a;
        public static int sec_app = 0x7f04003b;
        public static int sec_controls = 0x7f04003c;
        public static int sec_game = 0x7f04003d;
        public static int sec_game_data = 0x7f04003e;
        public static int sec_inuse = 0x7f04003f;
        public static int sec_video = 0x7f040040;
        public static int settings = 0x7f040041;
        public static int settings_sub = 0x7f040042;
        public static int size = 0x7f040043;
        public static int unlock_all = 0x7f040044;
        public static int unlock_all_help = 0x7f040045;
        public static int video_driver = 0x7f040046;
        public static int video_driver_sub = 0x7f040047;
        public static int video_note = 0x7f040048;
        public static int vsync = 0x7f040049;
        public static int vsync_help = 0x7f04004a;
        public static int widen = 0x7f04004b;
        public static int widen_fit = 0x7f04004c;
        public static int widen_help = 0x7f04004d;
        public static int widen_stretch = 0x7f04004e;
        private string() {}
    }

    public static final class style {
        public static int Theme_Strikers = 0x7f050000;
        private style() {}
    }
}
