package com.zaltator;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Sends an analytics query to its URL. The answer is only logged.
 */
class MixpanelRequest extends Request<String> {

    public MixpanelRequest(MixpanelQuery query) {
        super(Method.GET, query.buildUrl(), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MyLog.error("MixpanelRequest: analytics query failed: " + error);
            }
        });
        // Each query is sent once; its URL carries the data, so nothing is cached.
        setShouldCache(false);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success(new String(response.data), null);
    }

    @Override
    protected void deliverResponse(String response) {
        MyLog.debug("MixpanelRequest: analytics answered " + response);
    }
}
