package com.valroto.wallpaper.gasoline;

public final class R {
    public static final class array {
        public static final int dayTheme = 0x7f060002;
        public static final int nightTheme = 0x7f060003;
        public static final int prefDate = 0x7f060001;
        public static final int prefTime = 0x7f060000;
        public static final int snoozeArray = 0x7f060004;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int blue = 0x7f070000;
        public static final int green = 0x7f070002;
        public static final int grey = 0x7f070004;
        public static final int purple = 0x7f070003;
        public static final int yellow = 0x7f070001;
    }
    public static final class drawable {
        public static final int bluealarm = 0x7f020000;
        public static final int dash = 0x7f020001;
        public static final int dash_green = 0x7f020002;
        public static final int dash_night = 0x7f020003;
        public static final int dash_pink = 0x7f020004;
        public static final int dash_steel = 0x7f020005;
        public static final int gas_needle = 0x7f020006;
        public static final int gas_needle_green = 0x7f020007;
        public static final int gas_needle_night = 0x7f020008;
        public static final int gas_needle_pink = 0x7f020009;
        public static final int gas_needle_steel = 0x7f02000a;
        public static final int gloss = 0x7f02000b;
        public static final int greenalarm = 0x7f02000c;
        public static final int icon = 0x7f02000d;
        public static final int needle_base = 0x7f02000e;
        public static final int needle_base_green = 0x7f02000f;
        public static final int needle_base_night = 0x7f020010;
        public static final int needle_base_pink = 0x7f020011;
        public static final int needle_base_steel = 0x7f020012;
        public static final int orangealarm = 0x7f020013;
        public static final int pinkalarm = 0x7f020014;
        public static final int prev = 0x7f020015;
        public static final int signal_base = 0x7f020016;
        public static final int signal_base_green = 0x7f020017;
        public static final int signal_base_night = 0x7f020018;
        public static final int signal_base_pink = 0x7f020019;
        public static final int signal_base_steel = 0x7f02001a;
        public static final int signal_needle = 0x7f02001b;
        public static final int signal_needle_green = 0x7f02001c;
        public static final int signal_needle_night = 0x7f02001d;
        public static final int signal_needle_pink = 0x7f02001e;
        public static final int signal_needle_steel = 0x7f02001f;
        public static final int steelalarm = 0x7f020020;
    }
    public static final class id {
        public static final int button = 0x7f080000;
        public static final int button2 = 0x7f080001;
    }
    public static final class layout {
        public static final int main = 0x7f030000;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int btn_set_as_wallpaper = 0x7f050002;
        public static final int btn_settings = 0x7f050003;
        public static final int desc_set_as_wallpaper = 0x7f050004;
        public static final int description = 0x7f050001;
    }
    public static final class xml {
        public static final int wallpaper = 0x7f040000;
        public static final int wallpaper_settings = 0x7f040001;
    }
}
