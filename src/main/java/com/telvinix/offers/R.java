package com.telvinix.offers;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int ic_launcher = 2131165330;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_settings = 2131230744;
        public static final int earn_coins_button = 2131230805;
        public static final int editText1 = 2131230807;
        public static final int textView1 = 2131230940;
        public static final int unlock_chapter_button = 2131230961;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_test_offer = 2131361821;

        private layout() {
        }
    }

    public static final class menu {
        public static final int test_offer = 2131427328;

        private menu() {
        }
    }

    public static final class string {
        public static final int app_name = 2131558449;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131623942;
        public static final int AppTheme = 2131623943;

        private style() {
        }
    }
}
