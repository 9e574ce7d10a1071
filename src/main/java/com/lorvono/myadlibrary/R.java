package com.lorvono.myadlibrary;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int adPlace = 2130968618;
        public static final int adType = 2130968621;
        public static final int isShowMediaContent = 2130969169;
        public static final int targetPlace = 2130969688;

        private attr() {
        }
    }

    public static final class color {
        public static final int color_e4 = 2131099769;
        public static final int font_Color1 = 2131099845;
        public static final int font_Color2 = 2131099846;
        public static final int white = 2131100392;

        private color() {
        }
    }

    public static final class drawable {
        public static final int shape_ad_bg = 2131231293;
        public static final int shape_ad_tag = 2131231295;
        public static final int shape_btn_bg = 2131231302;
        public static final int shape_load_bg = 2131231303;

        private drawable() {
        }
    }

    public static final class id {
        public static final int advertiser_textView = 2131361872;
        public static final int big = 2131361962;
        public static final int btn_action = 2131361976;
        public static final int connect = 2131362031;
        public static final int iv_icon = 2131362178;
        public static final int ip = 2131362172;
        public static final int lay = 2131362187;
        public static final int main = 2131362218;
        public static final int media_view = 2131362275;
        public static final int medium = 2131362276;
        public static final int native_ad_view = 2131362316;
        public static final int options_view = 2131362352;
        public static final int root = 2131362399;
        public static final int server = 2131362426;
        public static final int small = 2131362441;
        public static final int tv_content = 2131362538;

        public static final int tv_title = 2131362559;

        private id() {
        }
    }

    public static final class layout {
        public static final int layout_native_admob = 2131558505;
        public static final int layout_native_admob_m = 2131558506;
        public static final int layout_native_max = 2131558507;
        public static final int layout_native_view = 2131558508;

        private layout() {
        }
    }

    public static final class styleable {
        public static final int MyNativeView_adPlace = 0;

        public static final int MyNativeView_adType = 1;

        public static final int MyNativeView_isShowMediaContent = 2;

        public static final int MyNativeView_targetPlace = 3;

        public static final int[] MyNativeView = new int[]{
                2130968618, 2130968621, 2130969169, 2130969688
        };

        private styleable() {
        }
    }
}
