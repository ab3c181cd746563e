package com.mellano.aizhilian;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034854;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;
        public static int tuzi_launcher = 2131165408;
        public static int tuzi_launcher_foreground = 2131165409;

        private drawable() {
        }
    }

    public static final class id {
        public static int errorPanel = 2131230898;
        public static int homeButton = 2131230931;
        public static int loadingProgress = 2131230960;
        public static int retryButton = 2131231080;
        public static int webView = 2131231209;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int allow_action = 2131689499;
        public static int app_name = 2131689501;
        public static int download_message = 2131689513;
        public static int download_title = 2131689514;
        public static int exit_action = 2131689517;
        public static int exit_title = 2131689518;
        public static int external_app_message = 2131689520;
        public static int external_app_title = 2131689521;
        public static int file_chooser_title = 2131689524;
        public static int home_action = 2131689526;
        public static int load_error_message = 2131689529;
        public static int load_error_title = 2131689530;
        public static int open_action = 2131689631;
        public static int permission_message = 2131689637;
        public static int permission_title = 2131689638;
        public static int retry_action = 2131689639;
        public static int save_action = 2131689640;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_TuziApp = 2131755128;
        public static int Theme_TuziApp = 2131755634;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
        public static int network_security_config = 2131886083;

        private xml() {
        }
    }
}
