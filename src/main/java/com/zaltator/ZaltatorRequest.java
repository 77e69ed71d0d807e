package com.zaltator;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

/**
 * A backend call: the request object is posted as JSON to the backend's base URL (manifest
 * meta-data zaltator_backend_url) followed by the request class's simple name, and the answer is
 * parsed with Gson into the response class.
 */
class ZaltatorRequest<Req, Resp> extends Request<Resp>
{
    static final String BACKEND_URL_KEY = "zaltator_backend_url";
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    final Req body;
    private final Class<Resp> responseClass;
    private final Response.Listener<Resp> listener;
    private Gson gson = new Gson();

    public ZaltatorRequest(Req body, Class<Req> requestClass, Class<Resp> responseClass,
                           Response.Listener<Resp> listener, Response.ErrorListener errorListener)
    {
        this(AppUtils.getMetaDataString(ZaltatorManager.getInstance().getAppContext(), BACKEND_URL_KEY) + "/"
                + requestClass.getSimpleName(), body, responseClass, listener, errorListener);
    }

    ZaltatorRequest(String url, Req body, Class<Resp> responseClass, Response.Listener<Resp> listener,
                    Response.ErrorListener errorListener)
    {
        super(Method.POST, url, errorListener);
        this.body = body;
        this.responseClass = responseClass;
        this.listener = listener;
        // Every call changes or reads live state, so no answer is taken from Volley's cache.
        setShouldCache(false);
    }

    /**
     * Replace the Gson used to parse the response (e.g. one with extra type adapters).
     */
    public final void setGson(Gson gson)
    {
        this.gson = gson;
    }

    @Override
    public String getBodyContentType()
    {
        return CONTENT_TYPE;
    }

    @Override
    public byte[] getBody()
    {
        try
        {
            return this.gson.toJson(this.body).getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
    }

    @Override
    protected Response<Resp> parseNetworkResponse(NetworkResponse response)
    {
        try
        {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(this.gson.fromJson(json, this.responseClass),
                    HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (Exception e)
        {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(Resp response)
    {
        if (this.listener != null)
        {
            this.listener.onResponse(response);
        }
    }
}
