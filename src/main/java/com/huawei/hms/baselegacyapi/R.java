package com.huawei.hms.baselegacyapi;

public final class R {
	
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static final int Base_Translucent = 2131558560;
    }

    public static final class string {
        private string() {
        }

        public static final int hms_apk_not_installed_hints = 2131492966;
        public static final int hms_bindfaildlg_message = 2131492967;
        public static final int hms_bindfaildlg_title = 2131492968;
        public static final int hms_confirm = 2131492969;
        public static final int hms_is_spoof = 2131492970;
        public static final int hms_spoof_hints = 2131492972;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_endisable_service = 2131361820;
    }

    public static final class id {
        private id() {
        }

        public static final int enable_service_text = 2131230797;
    }

    public static final class color {
        private color() {
        }

        public static final int emui_color_gray_1 = 2131034187;
        public static final int emui_color_gray_10 = 2131034188;
        public static final int emui_color_gray_7 = 2131034189;
    }
}
