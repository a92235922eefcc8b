package com.rennoren.im;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f08000d;
        public static final int activity_vertical_margin=0x7f08000e;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02014b;
    }
    public static final class id {
        public static final int msg_item_index=0x7f0b0000;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0014;
        public static final int AppTheme=0x7f0a0015;
    }
}
