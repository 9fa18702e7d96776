package fi.lordenia;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background_bottom = 0x7f020000;
        public static int background_top = 0x7f020001;
        public static int brand = 0x7f020002;
        public static int brand_dark = 0x7f020003;
        public static int ink = 0x7f02000f;
        public static int muted_ink = 0x7f020010;
        public static int panel = 0x7f020013;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_background = 0x7f040000;
        public static int ic_launcher_background = 0x7f040016;
        public static int ic_launcher_foreground = 0x7f040017;
        public static int ic_push_copy = 0x7f040018;
        public static int ic_push_delete = 0x7f040019;
        public static int panel_background = 0x7f040026;
        public static int trcnet_favicon = 0x7f040027;
        public static int trcnet_launcher_foreground = 0x7f040028;
        public static int trcnet_logo = 0x7f040029;
        public static int widget_avatar_background = 0x7f04002a;
        public static int widget_background = 0x7f04002b;
        public static int widget_item_background = 0x7f04002c;

        private drawable() {
        }
    }

    public static final class id {
        public static int openVpnButton = 0x7f05003c;
        public static int pushItemAvatar = 0x7f05003d;
        public static int pushItemBody = 0x7f05003e;
        public static int pushItemImage = 0x7f05003f;
        public static int pushItemRoot = 0x7f050040;
        public static int pushItemTime = 0x7f050041;
        public static int pushItemTitle = 0x7f050042;
        public static int pushWidgetEmpty = 0x7f050043;
        public static int pushWidgetHeader = 0x7f050044;
        public static int pushWidgetList = 0x7f050045;
        public static int subtitleText = 0x7f050049;
        public static int titleText = 0x7f050056;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;
        public static int push_inbox_widget = 0x7f070008;
        public static int push_inbox_widget_item = 0x7f070009;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int push_alarm = 0x7f090001;
        public static int push_alien = 0x7f090002;
        public static int push_bike = 0x7f090003;
        public static int push_bugle = 0x7f090004;
        public static int push_cashregister = 0x7f090005;
        public static int push_chime = 0x7f090006;
        public static int push_classical = 0x7f090007;
        public static int push_climb = 0x7f090008;
        public static int push_cosmic = 0x7f090009;
        public static int push_echo = 0x7f09000a;
        public static int push_falling = 0x7f09000b;
        public static int push_gamelan = 0x7f09000c;
        public static int push_incoming = 0x7f09000d;
        public static int push_intermission = 0x7f09000e;
        public static int push_magic = 0x7f09000f;
        public static int push_mechanical = 0x7f090010;
        public static int push_persistent = 0x7f090011;
        public static int push_pianobar = 0x7f090012;
        public static int push_pushover = 0x7f090013;
        public static int push_siren = 0x7f090014;
        public static int push_spacealarm = 0x7f090015;
        public static int push_tugboat = 0x7f090016;
        public static int push_updown = 0x7f090017;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0000;
        public static int gcm_defaultSenderId = 0x7f0a0014;
        public static int google_api_key = 0x7f0a0015;
        public static int google_app_id = 0x7f0a0016;
        public static int google_crash_reporting_api_key = 0x7f0a0017;
        public static int google_storage_bucket = 0x7f0a0018;
        public static int project_id = 0x7f0a0019;
        public static int widget_description = 0x7f0a001b;
        public static int widget_empty = 0x7f0a001c;
        public static int widget_title = 0x7f0a001d;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        public static int PushMessageDialogTheme = 0x7f0b0001;
        public static int PushMessageTheme = 0x7f0b0002;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int push_inbox_widget_info = 0x7f0d0002;
        public static int update_file_paths = 0x7f0d0003;

        private xml() {
        }
    }
}
