package com.belvoza.despotoski.drawerlayouttoggles;

public final class R {
    public static final class style {
        public static final int AppBaseTheme = 2131755014;
        public static final int AppTheme = 2131755021;
    }

    public static final class string {
        public static final int action_settings = 2131689517;
        public static final int app_name = 2131689534;
        public static final int hello_world = 2131690292;
    }

    public static final class menu {
        public static final int main = 2131492867;
    }

    public static final class id {
        public static final int action_settings = 2131296302;
    }

    public static final class drawable {
        public static final int ic_launcher = 2131230934;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165259;
        public static final int activity_vertical_margin = 2131165260;
    }
}
