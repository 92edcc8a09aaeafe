package custom.android.res;

public final class R {

    public static final class drawable {
        public static final int ic_launcher_round = 2131230887;
        public static final int notify = 2131230944;
        public static final int notify_icon_small = 2131230945;

        private drawable() {
        }
    }

    public static final class id {
        public static final int notif_content = 2131296688;
        public static final int notif_small = 2131296689;
        public static final int notif_title = 2131296690;

        private id() {
        }
    }

    public static final class integer {
        public static final int com_vk_sdk_AppId = 2131361797;

        private integer() {
        }
    }

    public static final class layout {
        public static final int remoteview_notification = 2131493000;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher_round = 2131623940;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int boing = 2131755008;
        public static final int notify_back = 2131755010;
        public static final int notify_battle = 2131755011;
        public static final int notify_info = 2131755012;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820576;
        public static final int facebook_app_id = 2131820640;
        public static final int facebook_client_token = 2131820641;
        public static final int fb_login_protocol_scheme = 2131820642;
        public static final int game_services_project_id = 2131820644;
        public static final int google_api_key = 2131820646;
        public static final int google_app_id = 2131820647;
        public static final int line_channel_id = 2131820660;
        public static final int project_id = 2131820742;

        private string() {
        }
    }

    private R() {
    }
}
