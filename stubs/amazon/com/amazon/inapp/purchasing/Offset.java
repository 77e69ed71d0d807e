/*
 * Stand-in for the Amazon In-App Purchasing v1 SDK, which no registry serves; written from this
 * project's callers (purchase/amazon) only. No Amazon store is on this device: purchases fail.
 */
package com.amazon.inapp.purchasing;

/**
 * Position in the list of purchase updates, kept by the app between requests as its string.
 */
public final class Offset {
    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String mValue;

    private Offset(String value) {
        mValue = value;
    }

    public static Offset fromString(String value) {
        return new Offset(value);
    }

    @Override
    public String toString() {
        return mValue;
    }
}
