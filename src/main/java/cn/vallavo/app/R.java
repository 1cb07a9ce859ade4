package cn.vallavo.app;

/**
 * Android resource IDs for the application package.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int activityBackground = 2131034139;
        public static int colorPrimary = 2131034162;
        public static int iconBackground = 2131034211;
        public static int splashscreen_background = 2131035053;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165331;
        public static int rn_edit_text_material = 2131165420;
        public static int splashscreen_logo = 2131165422;
    }

    public static final class integer {
        private integer() {}
        public static int react_native_dev_server_port = 2131296326;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
    }

    public static final class raw {
        private raw() {}
        public static int assets_fonts_geistmedium = 2131689472;
        public static int assets_fonts_geistregular = 2131689473;
        public static int assets_fonts_geistsemibold = 2131689474;
        public static int keep = 2131689475;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755041;
        public static int expo_system_ui_user_interface_style = 2131755104;
        public static int react_native_dev_server_ip = 2131755312;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131820557;
        public static int Theme_App_SplashScreen = 2131821150;
    }
}
