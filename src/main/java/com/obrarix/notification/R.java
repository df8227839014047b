package com.obrarix.notification;

public final class R {

    public static final class color {
        public static int accent_color = 2131034137;
        public static int background_color = 2131034142;
        public static int black = 2131034147;
        public static int notification_color = 2131034196;
        public static int primary_color = 2131034200;
        public static int primary_color_dark = 2131034201;
        public static int surface_color = 2131034216;
        public static int transparent = 2131034225;
        public static int white = 2131034226;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_stat_onesignal_default = 2131165300;
        public static int icon_notification = 2131165301;
        public static int launch_background = 2131165302;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int notification_but = 2131623939;
        public static int notification_siffle = 2131623940;
        public static int notification_sound = 2131623941;
        public static int sifflet = 2131623942;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131689505;
        public static int gcm_defaultSenderId = 2131689547;
        public static int google_api_key = 2131689548;
        public static int google_app_id = 2131689549;
        public static int google_crash_reporting_api_key = 2131689550;
        public static int google_storage_bucket = 2131689551;
        public static int project_id = 2131689555;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131755172;
        public static int NormalTheme = 2131755173;

        private style() {
        }
    }

    private R() {
    }
}
