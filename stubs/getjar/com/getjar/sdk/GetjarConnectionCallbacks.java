// Stand-in for the GetJar SDK (not served by any registry), written from its callers in com.telvinix.offers.getjar.
package com.getjar.sdk;

public interface GetjarConnectionCallbacks {
    void onConnected();

    void onConnectionFailed(GetjarConnectionResult result);
}
