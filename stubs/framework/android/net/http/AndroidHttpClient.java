package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

/**
 * Stand-in for the framework class android.net.http.AndroidHttpClient, which was removed from
 * Android (API 23). Only newInstance(String), the one member the code names, is here: a plain
 * Apache HTTP client that sends the given user agent.
 */
public final class AndroidHttpClient extends DefaultHttpClient
{
    public static AndroidHttpClient newInstance(String userAgent)
    {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }
}
