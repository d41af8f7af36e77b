package com.example.wpx_android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int error_red = 2131034204;
        public static int purple_200 = 2131034873;
        public static int purple_500 = 2131034874;
        public static int purple_700 = 2131034875;
        public static int success_green = 2131034882;
        public static int teal_200 = 2131034889;
        public static int teal_700 = 2131034890;
        public static int warning_orange = 2131034893;
        public static int white = 2131034894;
    }

    public static final class dimen {
        private dimen() {}
        public static int action_bar_size = 2131099729;
        public static int activity_horizontal_margin = 2131099730;
        public static int activity_vertical_margin = 2131099731;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_dashboard_black_24dp = 2131165327;
        public static int ic_home_black_24dp = 2131165328;
        public static int ic_launcher_background = 2131165330;
        public static int ic_launcher_foreground = 2131165331;
        public static int ic_notifications_black_24dp = 2131165339;
        public static int wpx_logo = 2131165417;
    }

    public static final class id {
        private id() {}
        public static int btn_connect = 2131230822;
        public static int btn_disconnect = 2131230823;
        public static int btn_get_status = 2131230824;
        public static int btn_start_test = 2131230825;
        public static int btn_stop_test = 2131230826;
        public static int container = 2131230853;
        public static int mobile_navigation = 2131231002;
        public static int nav_host_fragment_activity_main = 2131231035;
        public static int nav_view = 2131231037;
        public static int navigation_dashboard = 2131231044;
        public static int navigation_home = 2131231046;
        public static int navigation_notifications = 2131231047;
        public static int text_charging_time = 2131231192;
        public static int text_connection_status = 2131231193;
        public static int text_current = 2131231194;
        public static int text_dashboard = 2131231195;
        public static int text_frequency = 2131231196;
        public static int text_handshake = 2131231197;
        public static int text_notifications = 2131231201;
        public static int text_power = 2131231202;
        public static int text_protocol_selection = 2131231203;
        public static int text_rp_info = 2131231204;
        public static int text_temperature = 2131231205;
        public static int text_voltage = 2131231206;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int fragment_dashboard = 2131427373;
        public static int fragment_home = 2131427374;
        public static int fragment_notifications = 2131427375;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav_menu = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class navigation {
        private navigation() {}
        public static int mobile_navigation = 2131689472;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131820572;
        public static int title_dashboard = 2131820714;
        public static int title_home = 2131820715;
        public static int title_notifications = 2131820716;
    }

    public static final class style {
        private style() {}
        public static int BottomNavigationTextStyle = 2131886367;
        public static int Theme_WPX_Android = 2131886709;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int device_filter = 2132017154;
    }
}
