package com.lansanor.android;

/**
 * Stand-in for the resource class the Android build generates from {@code res/}.
 */
public final class R {
    private R() { }

    public static final class string {
        private string() { }

        public static int app_name = 0x7f020000;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 0x7f010000;
    }
}
