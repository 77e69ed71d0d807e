/*
 * Stand-in for the Naver App Store IAP library, which no registry serves; written from this
 * project's callers (purchase/naver) only. The Naver App Store is not on this device.
 */
package com.naver.android.appstore.iap;

public enum NIAPHelperErrorType {
    NEED_INSTALL_OR_UPDATE_APPSTORE(1, "The Naver App Store is not installed");

    private final int mErrorCode;
    private final String mErrorDetails;

    NIAPHelperErrorType(int errorCode, String errorDetails) {
        mErrorCode = errorCode;
        mErrorDetails = errorDetails;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorDetails() {
        return mErrorDetails;
    }
}
