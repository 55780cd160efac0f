package com.garvolia.sview;

public final class R {
    private R() {}//防止外部实例化

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050060;
        public static int white = 0x7f0503b2;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_address_bar = 0x7f07007a;
        public static int bg_tab_active = 0x7f07007b;
        public static int bg_tab_counter = 0x7f07007c;
        public static int ic_bookmark_24 = 0x7f07008d;
        public static int ic_bookmark_border_24 = 0x7f07008e;
        public static int ic_copy_24 = 0x7f070097;
        public static int ic_delete_24 = 0x7f070098;
        public static int ic_edit_24 = 0x7f070099;
        public static int ic_home = 0x7f07009c;
        public static int ic_home_24 = 0x7f07009d;
        public static int ic_launcher_background = 0x7f07009f;
        public static int ic_launcher_foreground = 0x7f0700a0;
        public static int ic_more_vert_24 = 0x7f0700a4;
        public static int ic_refresh = 0x7f0700aa;
        public static int ic_refresh_24 = 0x7f0700ab;
        public static int splash = 0x7f0700f7;
    }

    public static final class id {
        private id() {}

        public static int active_indicator = 0x7f080046;
        public static int banner_image = 0x7f08005e;
        public static int banner_list = 0x7f08005f;
        public static int bookmark_icon = 0x7f080067;
        public static int bookmark_list = 0x7f080068;
        public static int bookmark_title = 0x7f080069;
        public static int bookmark_url = 0x7f08006a;
        public static int browser_root = 0x7f080070;
        public static int browser_top_bar = 0x7f080071;
        public static int btn_bookmark = 0x7f080072;
        public static int btn_clear_all = 0x7f080073;
        public static int btn_close = 0x7f080074;
        public static int btn_close_all = 0x7f080075;
        public static int btn_close_tab = 0x7f080076;
        public static int btn_copy = 0x7f080077;
        public static int btn_delete = 0x7f080078;
        public static int btn_edit = 0x7f080079;
        public static int btn_home = 0x7f08007a;
        public static int btn_menu = 0x7f08007b;
        public static int btn_new_tab = 0x7f08007c;
        public static int btn_refresh = 0x7f08007d;
        public static int btn_tabs = 0x7f08007e;
        public static int card_tab = 0x7f080083;
        public static int content_root = 0x7f08009d;
        public static int default_preview = 0x7f0800ad;
        public static int empty_view = 0x7f0800cf;
        public static int fab_new_tab = 0x7f0800d9;
        public static int fullscreen_container = 0x7f0800ea;
        public static int home_root = 0x7f0800fb;
        public static int iv_preview = 0x7f08010e;
        public static int iv_tab_icon = 0x7f08010f;
        public static int logo_text = 0x7f08011c;
        public static int menu_add_bookmark = 0x7f080137;
        public static int menu_bookmarks = 0x7f080138;
        public static int progress = 0x7f080196;
        public static int rv_tabs = 0x7f0801a5;
        public static int shortcut_grid = 0x7f0801c0;
        public static int shortcut_icon = 0x7f0801c1;
        public static int shortcut_label = 0x7f0801c2;
        public static int splash_image = 0x7f0801d1;
        public static int splash_root = 0x7f0801d2;
        public static int status_bar = 0x7f0801e5;
        public static int tab_close = 0x7f0801ec;
        public static int tab_list = 0x7f0801ed;
        public static int tab_manager_root = 0x7f0801ee;
        public static int tab_title = 0x7f0801ef;
        public static int top_bar = 0x7f080216;
        public static int top_url = 0x7f080218;
        public static int tv_tab_count = 0x7f080225;
        public static int tv_tab_title = 0x7f080226;
        public static int tv_tab_url = 0x7f080227;
        public static int update_hint = 0x7f08022c;
        public static int url_bar = 0x7f08022d;
        public static int url_title = 0x7f08022e;
        public static int web_container = 0x7f08023c;
    }

    public static final class layout {
        private layout() {}

        public static int activity_browser = 0x7f0b001c;
        public static int activity_home = 0x7f0b001d;
        public static int activity_splash = 0x7f0b001e;
        public static int activity_tab_manager = 0x7f0b001f;
        public static int dialog_bookmarks = 0x7f0b0030;
        public static int dialog_tabs = 0x7f0b0031;
        public static int item_banner = 0x7f0b0034;
        public static int item_bookmark = 0x7f0b0035;
        public static int item_shortcut = 0x7f0b0036;
        public static int item_tab = 0x7f0b0037;
        public static int item_tab_list = 0x7f0b0038;
        public static int item_tab_preview = 0x7f0b0039;
        public static int url_action_bar = 0x7f0b007a;
    }

    public static final class menu {
        private menu() {}

        public static int browser_menu = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static int action_back = 0x7f10001b;
        public static int action_copy = 0x7f10001c;
        public static int action_edit = 0x7f10001d;
        public static int action_forward = 0x7f10001e;
        public static int action_go = 0x7f10001f;
        public static int action_open = 0x7f100020;
        public static int action_reload = 0x7f100021;
        public static int app_name = 0x7f100023;
        public static int bookmark_add = 0x7f100025;
        public static int bookmark_added = 0x7f100026;
        public static int bookmark_clear_all = 0x7f100027;
        public static int bookmark_clear_confirm = 0x7f100028;
        public static int bookmark_delete_confirm = 0x7f100029;
        public static int bookmark_empty = 0x7f10002a;
        public static int bookmark_exists = 0x7f10002b;
        public static int bookmark_management = 0x7f10002c;
        public static int bookmark_removed = 0x7f10002d;
        public static int download_apk_message = 0x7f10003e;
        public static int download_apk_no = 0x7f10003f;
        public static int download_apk_title = 0x7f100040;
        public static int download_apk_yes = 0x7f100041;
        public static int download_completed = 0x7f100042;
        public static int download_failed = 0x7f100043;
        public static int download_progress = 0x7f100044;
        public static int download_started = 0x7f100045;
        public static int hint_search = 0x7f10004c;
        public static int hint_url = 0x7f10004d;
        public static int hint_url_or_search = 0x7f10004e;
        public static int home_logo = 0x7f10004f;
        public static int icon_close = 0x7f100050;
        public static int icon_home = 0x7f100052;
        public static int icon_refresh = 0x7f100053;
        public static int install_apk_later = 0x7f100054;
        public static int install_apk_message = 0x7f100055;
        public static int install_apk_title = 0x7f100056;
        public static int install_apk_yes = 0x7f100057;
        public static int menu_bookmarks = 0x7f100080;
        public static int menu_settings = 0x7f100081;
        public static int notif_channel_xray_desc = 0x7f1000c6;
        public static int notif_channel_xray_name = 0x7f1000c7;
        public static int notif_xray_title = 0x7f1000c8;
        public static int permission_storage_required = 0x7f1000ce;
        public static int status_disconnected = 0x7f1000d6;
        public static int status_secure = 0x7f1000d7;
        public static int tabs_new = 0x7f1000d8;
        public static int tabs_title = 0x7f1000d9;
        public static int tip_proxy = 0x7f1000da;
        public static int update_dialog_message = 0x7f1000db;
        public static int update_dialog_no_url = 0x7f1000dc;
        public static int update_dialog_title = 0x7f1000dd;
        public static int update_download_failed = 0x7f1000de;
        public static int update_download_started = 0x7f1000df;
        public static int update_hint_text = 0x7f1000e0;
        public static int url_copied = 0x7f1000e1;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_SView = 0x7f110077;
        public static int Theme_SView = 0x7f1102c0;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;
    }
}
