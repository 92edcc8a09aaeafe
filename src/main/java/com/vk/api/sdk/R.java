package com.vk.api.sdk;

public final class R {

    public static final class id {
        public static final int progress = 2131296720;
        public static final int webView = 2131296942;

        private id() {
        }
    }

    public static final class layout {
        public static final int vk_webview_auth_dialog = 2131493076;

        private layout() {
        }
    }

    public static final class string {
        public static final int vk_captcha_hint = 2131820856;
        public static final int vk_confirm = 2131820857;
        public static final int vk_retry = 2131820858;

        private string() {
        }
    }

    public static final class style {
        public static final int VK_Transparent = 2131886819;

        private style() {
        }
    }

    private R() {
    }
}
