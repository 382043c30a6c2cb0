package com.tortarix.anantar.installer;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int logo = 2130771972;
        public static int ic_launcher = 2130771971;
        public static int ic_install_badge = 2130771970;
        public static int app_icon = 2130771968;
        public static int donate_qr = 2130771969;
    }

    public static final class font {
        private font() {}
        public static int inter_regular = 2130837505;
        public static int inter_medium = 2130837504;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2130903040;
        public static int title = 2130903098;
        public static int intro = 2130903068;
        public static int install = 2130903063;
        public static int uninstall = 2130903099;
        public static int next = 2130903091;
        public static int pc_only = 2130903093;
        public static int check_wifi = 2130903051;
        public static int check_wifi_hint = 2130903052;
        public static int check_adb = 2130903043;
        public static int check_adb_hint = 2130903044;
        public static int open_settings = 2130903092;
        public static int check_server = 2130903049;
        public static int check_server_hint = 2130903050;
        public static int check_internet = 2130903047;
        public static int check_internet_hint = 2130903048;
        public static int check_dev = 2130903045;
        public static int check_dev_hint = 2130903046;
        public static int install_confirm = 2130903064;
        public static int install_note = 2130903066;
        public static int installing = 2130903067;
        public static int uninstalling = 2130903101;
        public static int uninstall_confirm = 2130903100;
        public static int byline = 2130903041;
        public static int install_intro = 2130903065;
        public static int status_installed = 2130903094;
        public static int status_installed_unknown = 2130903095;
        public static int status_not_installed = 2130903096;
        public static int support_this_project = 2130903097;
        public static int donate_qr_hint = 2130903053;
        public static int err_wireless_off = 2130903061;
        public static int err_no_adb_root = 2130903057;
        public static int err_root_failed = 2130903058;
        public static int err_root_timeout = 2130903059;
        public static int err_unsupported = 2130903060;
        public static int err_fetch = 2130903056;
        public static int err_download = 2130903055;
        public static int err_debloat_checksum = 2130903054;
        public static int err_write = 2130903062;
        public static int cancel = 2130903042;
        public static int log_connect = 2130903070;
        public static int log_fetch_release = 2130903078;
        public static int log_downloaded = 2130903075;
        public static int log_root_already = 2130903086;
        public static int log_root_request = 2130903087;
        public static int log_rooting = 2130903088;
        public static int log_remount = 2130903084;
        public static int log_installed = 2130903079;
        public static int log_available = 2130903069;
        public static int log_uninstalling = 2130903089;
        public static int log_magisk_pending = 2130903081;
        public static int log_debloat = 2130903071;
        public static int log_debloat_skip = 2130903072;
        public static int log_remount_restart = 2130903085;
        public static int log_device = 2130903073;
        public static int log_downloading = 2130903076;
        public static int log_installing_module = 2130903080;
        public static int log_magisk_setup = 2130903082;
        public static int log_magisk_setup_hint = 2130903083;
        public static int log_wait_network = 2130903090;
        public static int log_done = 2130903074;
        public static int log_error = 2130903077;
    }
}
