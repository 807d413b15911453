package com.evrovan.upd.push;

public final class R {
    public static final class style {
        public static final int sg_push_notification_text = 0x7f09007e;
        public static final int sg_push_notification_title = 0x7f09007f;
    }
    public static final class layout {
        public static final int sg_push_bigpic_notification = 0x7f0300c3;
        public static final int sg_push_custom_notifition = 0x7f0300c4;
    }
    public static final class id {
        public static final int sg_push_big_icon = 0x7f0b02a6;
        public static final int sg_push_big_pic = 0x7f0b02a5;
        public static final int sg_push_content = 0x7f0b02a9;
        public static final int sg_push_time = 0x7f0b02a8;
        public static final int sg_push_title = 0x7f0b02a7;
    }
    public static final class drawable {
        public static final int sg_push_default_big_icon = 0x7f020199;
        public static final int sg_push_default_small_icon = 0x7f02019a;
    }
}
