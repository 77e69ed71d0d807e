package com.telvinix.offers.getjar;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a received Getjar intent; two wrappers are equal when their intents
 * carry the same Getjar extras, so the queue can drop repeats.
 */
public final class GetjarIntentWrapper {
    private final Intent mIntent;

    public GetjarIntentWrapper(Intent intent) {
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }

    private Map<String, Object> getjarData() {
        Map<String, Object> data = new HashMap<String, Object>();
        Bundle extras = mIntent.getExtras();

        if (extras != null) {
            for (String key : extras.keySet()) {
                if (key.startsWith("getjar"))
                    data.put(key, extras.get(key));
            }
        }
        return data;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GetjarIntentWrapper
                && getjarData().equals(((GetjarIntentWrapper) other).getjarData());
    }

    @Override
    public int hashCode() {
        return getjarData().hashCode();
    }
}
