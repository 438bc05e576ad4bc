package com.ralvetix.drawonthings;

public final class R {
    public static final class drawable {
        public static final int app_icon = 0x7f020000;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
    }

    public static final class attr {
        public static final int camera_id = 0x7f010000;
        public static final int show_fps = 0x7f010001;
    }

    public static final class id {
        public static final int any = 0x7f030000;
        public static final int back = 0x7f030001;
        public static final int front = 0x7f030002;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }

    public static final class styleable {
        public static final int[] CameraBridgeViewBase = { 0x7f010000, 0x7f010001 };
        public static final int CameraBridgeViewBase_camera_id = 0;
        public static final int CameraBridgeViewBase_show_fps = 1;
    }
}
