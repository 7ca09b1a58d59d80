package com.base.flotingplot;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static final int umav_anim_loading=0x7f070198;
        public static final int umav_auto_menu=0x7f070199;
        public static final int umav_auto_pause=0x7f07019a;
        public static final int umav_auto_start=0x7f07019b;
        public static final int umav_close=0x7f07019c;
        public static final int umav_list_background=0x7f07019d;
        public static final int umav_list_line=0x7f07019e;
        public static final int umav_loading=0x7f07019f;
        public static final int umav_menu1=0x7f0701a0;
        public static final int umav_menu_background=0x7f0701a1;
        public static final int umav_option=0x7f0701a2;
        public static final int umav_scale_big=0x7f0701a3;
        public static final int umav_scale_small=0x7f0701a4;
        public static final int umav_scrollbar_background=0x7f0701a5;
        public static final int umav_scrollbar_progress=0x7f0701a6;
        public static final int umav_shadow_background=0x7f0701a7;
        public static final int umav_top_line=0x7f0701a8;
        public static final int umav_xiaoguo=0x7f0701a9;
    }
    public static final class id {
        private id() {}
        public static final int item_gain=0x7f080141;
        public static final int item_gains_layout=0x7f080142;
        public static final int item_option=0x7f080143;
        public static final int umav_close=0x7f08035d;
        public static final int umav_est_tips=0x7f08035e;
        public static final int umav_list_layout=0x7f08035f;
        public static final int umav_list_line=0x7f080360;
        public static final int umav_list_scale=0x7f080361;
        public static final int umav_list_view=0x7f080362;
        public static final int umav_loading=0x7f080363;
        public static final int umav_menu_icon=0x7f080364;
        public static final int umav_menu_tips=0x7f080365;
        public static final int umav_start_menu_icon=0x7f080366;
    }
    public static final class layout {
        private layout() {}
        public static final int umav_auto_menu_layout=0x7f0b00fe;
        public static final int umav_item_gain=0x7f0b00ff;
        public static final int umav_item_story=0x7f0b0100;
        public static final int umav_list_layout=0x7f0b0101;
        public static final int umav_menu_layout=0x7f0b0102;
    }
}
