package it.dortalin.calcolatrice;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int icona_tile = 0x7f070072;
        public static int dortalin = 0x7f070073;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int icona = 0x7f0c0000;
    }
    public static final class string {
        private string() {}
        public static int nomeapp = 0x7f0d0081;
    }
    public static final class style {
        private style() {}
        public static int Theme_Calcolatrice = 0x7f0e010e;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
    }
}
