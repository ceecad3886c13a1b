package pl.brarerio.kiwimes;

public final class R {

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030001;
        public static final int ic_fg = 0x7f030000;
        public static final int ic_mono = 0x7f030002;
    }

    public static final class drawable {
        public static final int ic_stat = 0x7f020000;
    }

    public static final class color {
        public static final int chrome = 0x7f010000;
        public static final int ic_bg = 0x7f010001;
    }

    public static final class style {
        public static final int KiwiMes = 0x7f040000;
    }
}
