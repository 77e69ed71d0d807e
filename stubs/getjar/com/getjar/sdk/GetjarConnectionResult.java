// Stand-in for the GetJar SDK (not served by any registry), written from its callers in com.telvinix.offers.getjar.
package com.getjar.sdk;

import android.content.Intent;

/** Why a connection failed: the intent that lets the user fix it, if any. */
public class GetjarConnectionResult {
    private final Intent mResolution;

    GetjarConnectionResult(Intent resolution) {
        mResolution = resolution;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    public Intent getResolutionIntent() {
        return mResolution;
    }
}
