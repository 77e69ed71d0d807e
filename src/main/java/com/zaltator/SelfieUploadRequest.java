package com.zaltator;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.util.Queue;

/**
 * Uploads a selfie's bytes to the given upload URL followed by the given path segments, and parses
 * the answer with Gson into the response class.
 */
class SelfieUploadRequest<T> extends Request<T>
{
    private static final String CONTENT_TYPE = "image/jpeg";

    private final byte[] selfie;
    private final Class<T> responseClass;
    private final Response.Listener<T> listener;

    public SelfieUploadRequest(String uploadUrl, Queue<String> segments, byte[] selfie, Class<T> responseClass,
                               Response.Listener<T> listener, Response.ErrorListener errorListener)
    {
        super(Method.POST, buildUrl(uploadUrl, segments), errorListener);
        this.selfie = selfie;
        this.responseClass = responseClass;
        this.listener = listener;
        setShouldCache(false);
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
        return this.selfie;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response)
    {
        try
        {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new Gson().fromJson(json, this.responseClass),
                    HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (Exception e)
        {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response)
    {
        if (this.listener != null)
        {
            this.listener.onResponse(response);
        }
    }
}
