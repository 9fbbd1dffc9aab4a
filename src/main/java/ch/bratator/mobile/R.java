package ch.bratator.mobile;

public final class R {

    private R() {
    }

    public static final class bool {
        public static int requires_local_network_permission = 2130968579;

        private bool() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034208;
        public static int white = 2131034857;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;

        private drawable() {
        }
    }

    public static final class id {
        public static int connection_error = 2131230843;
        public static int loading_progress = 2131230959;
        public static int main = 2131230961;
        public static int permission_explanation = 2131231070;
        public static int retry_button = 2131231081;
        public static int swipe_refresh = 2131231150;
        public static int web_view = 2131231211;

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
        public static int app_name = 2131689500;
        public static int connection_impossible = 2131689519;
        public static int launcher_name = 2131689528;
        public static int loading = 2131689529;
        public static int local_network_permission_required = 2131689530;
        public static int no_link_application = 2131689631;
        public static int print_failed = 2131689637;
        public static int print_in_progress = 2131689638;
        public static int print_job_name = 2131689639;
        public static int print_unavailable = 2131689640;
        public static int retry = 2131689641;
        public static int site_url = 2131689648;
        public static int update_available = 2131689650;
        public static int update_browser = 2131689651;
        public static int update_later = 2131689652;
        public static int update_now = 2131689653;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_GestionBRATATOR = 2131755097;
        public static int Theme_GestionBRATATOR = 2131755560;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int network_security_config = 2131886082;

        private xml() {
        }
    }
}
