// Stand-in for the GetJar SDK (not served by any registry), written from its callers in com.telvinix.offers.getjar.
package com.getjar.sdk;

import android.content.Intent;

public interface OnGetjarWorkFinishedListener {
    void onWorkFinished(Intent resultsIntent);
}
