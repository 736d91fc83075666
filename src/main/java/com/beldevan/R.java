package com.beldevan;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int speedtest_logo = 2131492865;
        public static int speedtest_logo_foreground = 2131492866;
        public static int speedtest_logo_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_BeldeVan = 2131624205;

        private style() {
        }
    }
}
