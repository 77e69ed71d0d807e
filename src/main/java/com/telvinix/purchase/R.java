package com.telvinix.purchase;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int ic_launcher = 2131165330;

        private drawable() {
        }
    }

    public static final class string {
        public static final int samsung_dlg_msg_payment_cancelled = 2131558508;
        public static final int samsung_dlg_msg_payment_success = 2131558509;
        public static final int samsung_dlg_title_payment_cancelled = 2131558510;
        public static final int samsung_dlg_title_payment_error = 2131558511;
        public static final int samsung_dlg_title_payment_success = 2131558512;
        public static final int samsung_dlg_title_samsungaccount_authentication = 2131558513;
        public static final int samsung_in_app_purchase = 2131558514;
        public static final int samsung_invalid_iap_package = 2131558515;
        public static final int samsung_msg_authentication_has_been_cancelled = 2131558516;
        public static final int samsung_msg_failed_to_initialize_iap = 2131558517;
        public static final int samsung_msg_failed_to_load_list_of_product = 2131558518;
        public static final int samsung_msg_failed_to_load_list_of_purchase = 2131558519;
        public static final int samsung_msg_iap_is_not_installed = 2131558520;
        public static final int samsung_msg_iap_service_bind_failed = 2131558521;
        public static final int samsung_msg_iap_upgrade_is_requred = 2131558522;
        public static final int samsung_msg_invalid_purchase = 2131558523;
        public static final int samsung_msg_payment_was_not_processed_successfully = 2131558524;
        public static final int samsung_purchase_is_not_bought = 2131558525;
        public static final int samsung_waiting_ing = 2131558526;
        public static final int tstore_dialog_cancel = 2131558532;
        public static final int tstore_dialog_ok = 2131558533;
        public static final int tstore_error = 2131558534;
        public static final int tstore_success = 2131558535;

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
