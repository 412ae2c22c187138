package com.lorrazo.player;

/**
 * Resource identifiers for the app's colors, drawables, mipmaps, styles and xml files.
 */
public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int bg = 0x7f060021;
        public static int card = 0x7f06002c;
        public static int gold = 0x7f06003c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class style {
        private style() {
        }

        public static int Dialog_LJTV = 0x7f1100a1;
        public static int Theme_LJTV = 0x7f110130;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f130000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int banner = 0x7f08004f;
        public static int ic_back = 0x7f0800a9;
        public static int ic_fg = 0x7f0800b0;
        public static int ic_list = 0x7f0800b1;
        public static int ic_live = 0x7f0800b2;
        public static int ic_movie = 0x7f0800b3;
        public static int ic_refresh = 0x7f0800b4;
        public static int ic_search = 0x7f0800b5;
        public static int ic_series = 0x7f0800b6;
        public static int ic_settings = 0x7f0800b7;
        public static int ic_star = 0x7f0800b8;
        public static int logo = 0x7f0800b9;
    }
}
