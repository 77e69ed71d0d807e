package com.zaltator;

import android.net.Uri;

import com.android.volley.Response;

import java.util.Queue;

/**
 * Uploads a selfie's bytes to the given upload URL followed by the given path segments, and parses
 * the answer with Gson into the response class.
 */
class SelfieUploadRequest<T> extends ZaltatorRequest<byte[], T>
{
    private static final String CONTENT_TYPE = "image/jpeg";

    public SelfieUploadRequest(String uploadUrl, Queue<String> segments, byte[] selfie, Class<T> responseClass,
                               Response.Listener<T> listener, Response.ErrorListener errorListener)
    {
        super(buildUrl(uploadUrl, segments), selfie, responseClass, listener, errorListener);
    }

    private static String buildUrl(String uploadUrl, Queue<String> segments)
    {
        StringBuilder url = new StringBuilder(uploadUrl);
        for (String segment : segments)
        {
            url.append('/').append(Uri.encode(segment));
        }
        return url.toString();
    }

    @Override
    public String getBodyContentType()
    {
        return CONTENT_TYPE;
    }

    @Override
    public byte[] getBody()
    {
        return this.body;
    }
}
