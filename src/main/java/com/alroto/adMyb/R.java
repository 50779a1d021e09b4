package com.alroto.adMyb;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_ad = 0x7f0801e7;
    }

    public static final class layout {
        private layout() {}
        public static int ad_container = 0x7f0d001e;
        public static int template_bait = 0x7f0d01cb;
        public static int template_landscape_s = 0x7f0d01cc;
        public static int template_landscape_s_i = 0x7f0d01cd;
        public static int template_portrait_m = 0x7f0d01ce;
        public static int template_square_m = 0x7f0d01cf;
        public static int template_square_s = 0x7f0d01d0;
        public static int template_square_xs = 0x7f0d01d1;
    }

    public static final class id {
        private id() {}
        public static int adLayout_advertiser = 0x7f0a0049;
        public static int adLayout_body = 0x7f0a004a;
        public static int adLayout_cta = 0x7f0a004b;
        public static int adLayout_headline = 0x7f0a004c;
        public static int adLayout_icon = 0x7f0a004d;
        public static int adLayout_media = 0x7f0a004e;
        public static int adLayout_price = 0x7f0a004f;
        public static int adLayout_store = 0x7f0a0050;
    }

    public static final class attr {
        private attr() {}
        public static int bottom_anchor = 0x7f040089;
        public static int bottom_offset = 0x7f04008a;
        public static int left_anchor = 0x7f04028e;
        public static int left_offset = 0x7f04028f;
        public static int right_anchor = 0x7f0403b2;
        public static int right_offset = 0x7f0403b3;
        public static int top_anchor = 0x7f0404af;
        public static int top_offset = 0x7f0404b0;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] RelativeRectLayout_Layout = {
            attr.bottom_anchor,
            attr.bottom_offset,
            attr.left_anchor,
            attr.left_offset,
            attr.right_anchor,
            attr.right_offset,
            attr.top_anchor,
            attr.top_offset
        };

        public static int RelativeRectLayout_Layout_bottom_anchor = 0;
        public static int RelativeRectLayout_Layout_bottom_offset = 1;
        public static int RelativeRectLayout_Layout_left_anchor = 2;
        public static int RelativeRectLayout_Layout_left_offset = 3;
        public static int RelativeRectLayout_Layout_right_anchor = 4;
        public static int RelativeRectLayout_Layout_right_offset = 5;
        public static int RelativeRectLayout_Layout_top_anchor = 6;
        public static int RelativeRectLayout_Layout_top_offset = 7;
    }
}
