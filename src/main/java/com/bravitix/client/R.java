package com.bravitix.client;

public final class R {
    private R() {}

    public static final class array {
        public static int joystick_points = 2130903040;
        public static int joystick_selectors = 2130903041;

        private array() {}
    }

    public static final class color {
        public static int bg_card = 2131099681;
        public static int bg_primary = 2131099682;
        public static int bg_surface = 2131099683;
        public static int border = 2131099684;
        public static int gold = 2131099745;
        public static int gold_dark = 2131099746;
        public static int green_connected = 2131099747;
        public static int orange_section = 2131100403;
        public static int red_disconnected = 2131100412;
        public static int red_unread = 2131100413;
        public static int text_dim = 2131100426;
        public static int text_primary = 2131100427;
        public static int text_secondary = 2131100428;

        private color() {}
    }

    public static final class drawable {
        public static int bg_input = 2131230841;
        public static int circle = 2131230850;
        public static int ic_arrow_down = 2131230857;
        public static int ic_arrow_right = 2131230858;
        public static int ic_arrow_up = 2131230859;
        public static int ic_launcher_background = 2131230869;
        public static int ic_launcher_foreground = 2131230870;
        public static int joystick_wheel_diagram = 2131230879;

        private drawable() {}
    }

    public static final class id {
        public static int bar_fat = 2131296343;
        public static int bar_ki = 2131296344;
        public static int bar_opponent = 2131296345;
        public static int bar_pl = 2131296346;
        public static int btn_add = 2131296358;
        public static int btn_add_session = 2131296359;
        public static int btn_d = 2131296360;
        public static int btn_delete = 2131296361;
        public static int btn_disconnect = 2131296362;
        public static int btn_drawer = 2131296363;
        public static int btn_e = 2131296364;
        public static int btn_edit = 2131296365;
        public static int btn_flee = 2131296366;
        public static int btn_fly = 2131296367;
        public static int btn_font_down = 2131296368;
        public static int btn_font_up = 2131296369;
        public static int btn_history_down = 2131296370;
        public static int btn_history_up = 2131296371;
        public static int btn_land = 2131296372;
        public static int btn_live = 2131296373;
        public static int btn_look = 2131296374;
        public static int btn_main_menu = 2131296375;
        public static int btn_n = 2131296376;
        public static int btn_play = 2131296377;
        public static int btn_quick_connect = 2131296378;
        public static int btn_recall = 2131296379;
        public static int btn_reconnect = 2131296380;
        public static int btn_s = 2131296381;
        public static int btn_send = 2131296382;
        public static int btn_session_close = 2131296383;
        public static int btn_settings = 2131296384;
        public static int btn_startstop = 2131296385;
        public static int btn_tools = 2131296386;
        public static int btn_u = 2131296387;
        public static int btn_update_available = 2131296388;
        public static int btn_w = 2131296389;
        public static int btn_where = 2131296390;
        public static int cb_notif = 2131296396;
        public static int cb_popup = 2131296397;
        public static int combo_bar = 2131296416;
        public static int command_bar = 2131296417;
        public static int container_fat = 2131296422;
        public static int dir_bar = 2131296449;
        public static int drawer_content = 2131296464;
        public static int drawer_layout = 2131296465;
        public static int et_command = 2131296480;
        public static int indicator_dot = 2131296525;
        public static int joystick_left = 2131296532;
        public static int joystick_right = 2131296533;
        public static int label_ki = 2131296536;
        public static int opponent_bar = 2131296642;
        public static int popup_container = 2131296659;
        public static int prompt_box = 2131296665;
        public static int quick_actions = 2131296666;
        public static int rv_characters = 2131296678;
        public static int rv_sessions = 2131296679;
        public static int split_bar = 2131296722;
        public static int sw_enabled = 2131296742;
        public static int tab_affects = 2131296744;
        public static int tab_aliases = 2131296745;
        public static int tab_chat = 2131296746;
        public static int tab_features = 2131296747;
        public static int tab_joystick = 2131296748;
        public static int tab_popup = 2131296749;
        public static int tab_room = 2131296750;
        public static int tab_stats = 2131296751;
        public static int tab_timers = 2131296752;
        public static int tab_triggers = 2131296753;
        public static int tab_variables = 2131296754;
        public static int terminal_container = 2131296768;
        public static int toolbar = 2131296790;
        public static int tools_content = 2131296791;
        public static int tv_char_name = 2131296803;
        public static int tv_combo = 2131296804;
        public static int tv_host_port = 2131296805;
        public static int tv_interval = 2131296806;
        public static int tv_name = 2131296807;
        public static int tv_opponent_name = 2131296808;
        public static int tv_opponent_pct = 2131296809;
        public static int tv_play_now_hint = 2131296810;
        public static int tv_prompt = 2131296811;
        public static int tv_session_name = 2131296812;
        public static int tv_status = 2131296813;
        public static int tv_status_dot = 2131296814;
        public static int tv_terminal = 2131296815;
        public static int tv_terminal_live = 2131296816;
        public static int tv_title = 2131296817;
        public static int tv_value = 2131296818;
        public static int tv_version = 2131296819;
        public static int vitals_bar = 2131296834;

        private id() {}
    }

    public static final class layout {
        public static int activity_character_select = 2131492892;
        public static int activity_game = 2131492893;
        public static int dialog_bottom_drawer = 2131492910;
        public static int dialog_tools = 2131492911;
        public static int item_alias = 2131492914;
        public static int item_character = 2131492915;
        public static int item_custom_channel = 2131492916;
        public static int item_session = 2131492917;
        public static int item_timer = 2131492918;
        public static int item_trigger = 2131492919;
        public static int item_variable = 2131492920;
        public static int nav_session_drawer = 2131492972;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {}
    }

    public static final class string {
        public static int add_character = 2131755035;
        public static int app_name = 2131755037;
        public static int app_version = 2131755038;
        public static int command_hint = 2131755057;
        public static int connect = 2131755058;
        public static int connected = 2131755059;
        public static int connecting = 2131755060;
        public static int disconnect = 2131755061;
        public static int disconnected = 2131755062;
        public static int play = 2131755176;
        public static int send = 2131755181;

        private string() {}
    }

    public static final class style {
        public static int ActionBtn = 2131820544;
        public static int DirBtn = 2131820835;
        public static int Theme_BraviTix = 2131821091;
        public static int ToolbarBtn = 2131821286;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951617;

        private xml() {}
    }
}
