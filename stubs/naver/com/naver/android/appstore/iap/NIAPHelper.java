/*
 * Stand-in for the Naver App Store IAP library, which no registry serves; written from this
 * project's callers (purchase/naver) only. The Naver App Store is not on this device.
 */
package com.naver.android.appstore.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's link to the store. With no store here every request answers
 * NEED_INSTALL_OR_UPDATE_APPSTORE, at once.
 */
public class NIAPHelper {
    /** Tests only: the store answers every payment and its consumption as paid. */
    public static boolean sPaid = false;

    public interface OnInitializeFinishedListener {
        void onSuccess();

        void onFail(NIAPHelperErrorType errorType);
    }

    public interface GetProductDetailsListener {
        void onSuccess(List<Product> products, List<InvalidProduct> invalidProducts);

        void onFail(NIAPHelperErrorType errorType);
    }

    public interface RequestPaymentListener {
        void onSuccess(Purchase purchase);

        void onFail(NIAPHelperErrorType errorType);

        void onCancel();
    }

    public interface ConsumeListener {
        void onSuccess(Purchase purchase);

        void onFail(NIAPHelperErrorType errorType);
    }

    public NIAPHelper(Context context, String iapKey) {
    }

    public void initialize(OnInitializeFinishedListener listener) {
        listener.onFail(NIAPHelperErrorType.NEED_INSTALL_OR_UPDATE_APPSTORE);
    }

    /**
     * There is no store to install or update here.
     */
    public void updateOrInstallAppstore(Activity activity) {
    }

    public void getProductDetailsAsync(ArrayList<String> productCodes, GetProductDetailsListener listener) {
        listener.onFail(NIAPHelperErrorType.NEED_INSTALL_OR_UPDATE_APPSTORE);
    }

    public void requestPayment(Activity activity, String productCode, String developerPayload, int requestCode,
            RequestPaymentListener listener) {
        if (sPaid) {
            listener.onSuccess(new Purchase(productCode));
        } else {
            listener.onFail(NIAPHelperErrorType.NEED_INSTALL_OR_UPDATE_APPSTORE);
        }
    }

    public void consumeAsync(Purchase purchase, ConsumeListener listener) {
        if (sPaid) {
            listener.onSuccess(purchase);
        } else {
            listener.onFail(NIAPHelperErrorType.NEED_INSTALL_OR_UPDATE_APPSTORE);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void terminate() {
    }
}
