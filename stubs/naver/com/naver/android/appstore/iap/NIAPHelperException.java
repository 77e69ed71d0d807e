/*
 * Stand-in for the Naver App Store IAP library, which no registry serves; written from this
 * project's callers (purchase/naver) only. The Naver App Store is not on this device.
 */
package com.naver.android.appstore.iap;

public class NIAPHelperException extends Exception {
    public NIAPHelperException(String message, Throwable cause) {
        super(message, cause);
    }
}
