package org.galvono.hmx.android;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int hmx_accent = 0x7f010000;
        public static int hmx_background = 0x7f010001;
        public static int hmx_border = 0x7f010002;
        public static int hmx_danger = 0x7f010003;
        public static int hmx_error = 0x7f010004;
        public static int hmx_ink = 0x7f010005;
        public static int hmx_muted = 0x7f010006;
        public static int hmx_on_soft = 0x7f010007;
        public static int hmx_primary = 0x7f010008;
        public static int hmx_primary_dark = 0x7f010009;
        public static int hmx_primary_soft = 0x7f01000a;
        public static int hmx_success = 0x7f01000b;
        public static int hmx_surface = 0x7f01000c;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_card = 0x7f020000;
        public static int bg_choice_selected = 0x7f020001;
        public static int bg_danger_button = 0x7f020002;
        public static int bg_dialog = 0x7f020003;
        public static int bg_hero = 0x7f020004;
        public static int bg_primary_button = 0x7f020005;
        public static int bg_profile_selector = 0x7f020006;
        public static int bg_soft_button = 0x7f020007;
        public static int hmx_logo = 0x7f020008;
        public static int ic_back = 0x7f020009;
        public static int ic_close = 0x7f02000a;
        public static int ic_expand = 0x7f02000b;
        public static int ic_hmx_status = 0x7f02000c;
        public static int ic_launcher_foreground = 0x7f02000d;
        public static int ic_settings = 0x7f02000e;
    }

    public static final class id {
        private id() {
        }

        public static int active_profile_name = 0x7f030000;
        public static int add_hmx_tile = 0x7f030001;
        public static int add_profile = 0x7f030002;
        public static int app_list = 0x7f030003;
        public static int app_search = 0x7f030004;
        public static int app_selection_summary = 0x7f030005;
        public static int background_permission_status = 0x7f030006;
        public static int check_hmx = 0x7f030007;
        public static int check_result = 0x7f030008;
        public static int choice_name = 0x7f030009;
        public static int choice_origin = 0x7f03000a;
        public static int choice_radio = 0x7f03000b;
        public static int connection_action = 0x7f03000c;
        public static int connection_string = 0x7f03000d;
        public static int delete_token = 0x7f03000e;
        public static int dialog_cancel = 0x7f03000f;
        public static int dialog_close = 0x7f030010;
        public static int dialog_confirm = 0x7f030011;
        public static int dialog_content = 0x7f030012;
        public static int dialog_error = 0x7f030013;
        public static int dialog_scroll = 0x7f030014;
        public static int dialog_subtitle = 0x7f030015;
        public static int dialog_title = 0x7f030016;
        public static int discovery_path = 0x7f030017;
        public static int grant_notifications = 0x7f030018;
        public static int grant_vpn = 0x7f030019;
        public static int import_connection = 0x7f03001a;
        public static int media_path_prefix = 0x7f03001b;
        public static int mode_all = 0x7f03001c;
        public static int mode_selected = 0x7f03001d;
        public static int notification_permission_status = 0x7f03001e;
        public static int open_app_selection = 0x7f03001f;
        public static int open_battery_settings = 0x7f030020;
        public static int open_permissions = 0x7f030021;
        public static int open_profiles = 0x7f030022;
        public static int open_settings = 0x7f030023;
        public static int open_updates = 0x7f030024;
        public static int origin = 0x7f030025;
        public static int permission_summary = 0x7f030026;
        public static int permissions_message = 0x7f030027;
        public static int profile_item_delete = 0x7f030028;
        public static int profile_item_edit = 0x7f030029;
        public static int profile_item_name = 0x7f03002a;
        public static int profile_item_origin = 0x7f03002b;
        public static int profile_item_select = 0x7f03002c;
        public static int profile_item_status = 0x7f03002d;
        public static int profile_list = 0x7f03002e;
        public static int profile_name = 0x7f03002f;
        public static int profile_selector = 0x7f030030;
        public static int profiles_message = 0x7f030031;
        public static int proxy_port = 0x7f030032;
        public static int proxy_profile = 0x7f030033;
        public static int proxy_status = 0x7f030034;
        public static int refresh_permissions = 0x7f030035;
        public static int save_app_selection = 0x7f030036;
        public static int save_settings = 0x7f030037;
        public static int settings_back = 0x7f030038;
        public static int settings_message = 0x7f030039;
        public static int theme_choice = 0x7f03003a;
        public static int theme_dark = 0x7f03003b;
        public static int theme_light = 0x7f03003c;
        public static int token = 0x7f03003d;
        public static int token_status = 0x7f03003e;
        public static int update_back = 0x7f03003f;
        public static int update_check = 0x7f030040;
        public static int update_install = 0x7f030041;
        public static int update_progress = 0x7f030042;
        public static int update_status = 0x7f030043;
        public static int update_version = 0x7f030044;
        public static int vpn_mode = 0x7f030045;
        public static int vpn_mode_summary = 0x7f030046;
        public static int vpn_permission_status = 0x7f030047;
        public static int vpn_status = 0x7f030048;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_app_selection = 0x7f040000;
        public static int activity_app_settings = 0x7f040001;
        public static int activity_main = 0x7f040002;
        public static int activity_permissions = 0x7f040003;
        public static int activity_profiles = 0x7f040004;
        public static int activity_settings = 0x7f040005;
        public static int activity_updates = 0x7f040006;
        public static int dialog_hmx = 0x7f040007;
        public static int dialog_profile_choice = 0x7f040008;
        public static int item_connection_profile = 0x7f040009;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f050000;
    }

    public static final class string {
        private string() {
        }

        public static int active_profile_label = 0x7f060000;
        public static int add_hmx_tile = 0x7f060001;
        public static int add_profile = 0x7f060002;
        public static int app_name = 0x7f060004;
        public static int app_search = 0x7f060005;
        public static int app_selection_count = 0x7f060006;
        public static int app_selection_open = 0x7f060007;
        public static int app_selection_subtitle = 0x7f060008;
        public static int app_selection_title = 0x7f060009;
        public static int appearance_hint = 0x7f06000a;
        public static int appearance_title = 0x7f06000b;
        public static int back = 0x7f06000c;
        public static int background_permission_action = 0x7f06000d;
        public static int background_permission_missing = 0x7f06000e;
        public static int background_permission_ready = 0x7f06000f;
        public static int background_permission_title = 0x7f060010;
        public static int check_failed = 0x7f060011;
        public static int check_hmx = 0x7f060012;
        public static int check_success = 0x7f060013;
        public static int checking_hmx = 0x7f060014;
        public static int connection_blocked = 0x7f060015;
        public static int connection_cancel = 0x7f060016;
        public static int connection_connect = 0x7f060017;
        public static int connection_connecting = 0x7f060018;
        public static int connection_disconnect = 0x7f060019;
        public static int connection_failed = 0x7f06001a;
        public static int connection_import_title = 0x7f06001b;
        public static int connection_imported = 0x7f06001c;
        public static int connection_profile_rejected = 0x7f06001d;
        public static int connection_recovering = 0x7f06001e;
        public static int connection_running = 0x7f06001f;
        public static int connection_section_title = 0x7f060020;
        public static int connection_stopped = 0x7f060021;
        public static int connection_string_hint = 0x7f060022;
        public static int connection_wait_network = 0x7f060023;
        public static int default_profile_name = 0x7f060024;
        public static int delete_token = 0x7f060025;
        public static int dialog_add = 0x7f060026;
        public static int dialog_close = 0x7f060027;
        public static int dialog_manage = 0x7f060028;
        public static int discovery_hint = 0x7f060029;
        public static int discovery_label = 0x7f06002a;
        public static int hmx_notification_apps = 0x7f06002b;
        public static int hmx_notification_channel = 0x7f06002c;
        public static int hmx_notification_proxy = 0x7f06002d;
        public static int hmx_tile_added = 0x7f06002e;
        public static int hmx_tile_hint = 0x7f06002f;
        public static int hmx_tile_manual = 0x7f060030;
        public static int hmx_tile_not_added = 0x7f060031;
        public static int import_connection = 0x7f060032;
        public static int manage_profiles = 0x7f060033;
        public static int media_prefix_hint = 0x7f060034;
        public static int media_prefix_label = 0x7f060035;
        public static int mode_all = 0x7f060036;
        public static int mode_selected = 0x7f060037;
        public static int new_profile_name = 0x7f060038;
        public static int notification_permission_action = 0x7f060039;
        public static int notification_permission_missing = 0x7f06003a;
        public static int notification_permission_title = 0x7f06003b;
        public static int open_permissions = 0x7f06003c;
        public static int open_profiles = 0x7f06003d;
        public static int open_settings = 0x7f06003e;
        public static int origin_hint = 0x7f06003f;
        public static int origin_label = 0x7f060040;
        public static int permission_card_title = 0x7f060041;
        public static int permission_needed = 0x7f060042;
        public static int permission_ready = 0x7f060043;
        public static int permission_refresh = 0x7f060044;
        public static int permissions_subtitle = 0x7f060045;
        public static int permissions_title = 0x7f060046;
        public static int port_hint = 0x7f060047;
        public static int port_label = 0x7f060048;
        public static int profile_active = 0x7f060049;
        public static int profile_choose_hint = 0x7f06004a;
        public static int profile_delete = 0x7f06004b;
        public static int profile_delete_message = 0x7f06004c;
        public static int profile_delete_title = 0x7f06004d;
        public static int profile_edit = 0x7f06004e;
        public static int profile_edit_locked = 0x7f06004f;
        public static int profile_name_hint = 0x7f060050;
        public static int profile_name_label = 0x7f060051;
        public static int profile_select = 0x7f060052;
        public static int profile_selected = 0x7f060053;
        public static int profiles_locked = 0x7f060054;
        public static int profiles_subtitle = 0x7f060055;
        public static int profiles_title = 0x7f060056;
        public static int proxy_connecting = 0x7f060057;
        public static int proxy_error = 0x7f060058;
        public static int proxy_foreground_failed = 0x7f060059;
        public static int proxy_port_busy = 0x7f06005a;
        public static int proxy_profile = 0x7f06005b;
        public static int proxy_running = 0x7f06005c;
        public static int proxy_start = 0x7f06005d;
        public static int proxy_start_failed = 0x7f06005e;
        public static int proxy_stop = 0x7f06005f;
        public static int proxy_stopped = 0x7f060060;
        public static int quick_setup = 0x7f060061;
        public static int save_settings = 0x7f060062;
        public static int server_parameters = 0x7f060063;
        public static int settings_error = 0x7f060064;
        public static int settings_saved = 0x7f060065;
        public static int settings_subtitle = 0x7f060066;
        public static int settings_title = 0x7f060067;
        public static int status_body = 0x7f060068;
        public static int status_title = 0x7f060069;
        public static int theme_dark = 0x7f06006a;
        public static int theme_light = 0x7f06006b;
        public static int token_hint = 0x7f06006c;
        public static int token_label = 0x7f06006d;
        public static int token_missing = 0x7f06006e;
        public static int token_saved = 0x7f06006f;
        public static int unknown_error = 0x7f060070;
        public static int update_available = 0x7f060071;
        public static int update_check = 0x7f060072;
        public static int update_checking = 0x7f060073;
        public static int update_current = 0x7f060074;
        public static int update_download = 0x7f060075;
        public static int update_downloading = 0x7f060076;
        public static int update_install = 0x7f060077;
        public static int update_installed = 0x7f060078;
        public static int update_permission = 0x7f060079;
        public static int update_title = 0x7f06007a;
        public static int update_verified = 0x7f06007b;
        public static int vpn_blocked = 0x7f06007c;
        public static int vpn_error = 0x7f06007d;
        public static int vpn_limitations = 0x7f06007e;
        public static int vpn_mode_summary_all = 0x7f06007f;
        public static int vpn_mode_summary_selected = 0x7f060080;
        public static int vpn_no_apps = 0x7f060081;
        public static int vpn_permission_action = 0x7f060082;
        public static int vpn_permission_denied = 0x7f060083;
        public static int vpn_permission_granted = 0x7f060084;
        public static int vpn_permission_missing = 0x7f060085;
        public static int vpn_permission_title = 0x7f060086;
        public static int vpn_proxy_required = 0x7f060087;
        public static int vpn_running = 0x7f060088;
        public static int vpn_start = 0x7f060089;
        public static int vpn_starting = 0x7f06008a;
        public static int vpn_stop = 0x7f06008b;
        public static int vpn_stopped = 0x7f06008c;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Hmx = 0x7f070000;
        public static int Theme_Hmx_Dark = 0x7f070001;
    }
}
