package com.cysavio.notify;

public final class R {
    private R() {}

    public static final class raw {
        private raw() {}

        public static final int silence = 2131296257;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher_background = 2130968579;
        public static final int ic_launcher_foreground = 2130968580;
    }
}
