package com.zaltator.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the analytics endpoint the payment SDK reports to, which cannot be had: a small HTTP
 * server on loopback (127.0.0.1; port 0 takes any free one). It decodes each query's data
 * ("/track/?data=" events, "/engage/?data=" profile updates, base64 JSON), stores it and answers
 * "1" (or "0" when the data cannot be read).
 */
public final class AnalyticsServer
{
    public final List<JsonObject> events = Collections.synchronizedList(new ArrayList<JsonObject>());
    public final List<JsonObject> profiles = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final HttpServer server;

    public AnalyticsServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The names of the events received so far, in order. */
    public List<String> eventNames()
    {
        List<String> names = new ArrayList<String>();
        synchronized (events)
        {
            for (JsonObject event : events)
            {
                names.add(event.get("event").getAsString());
            }
        }
        return names;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String answer = "1";
        try
        {
            String query = exchange.getRequestURI().getRawQuery();
            // Base64 may hold '+', which must not turn into a space.
            String data = URLDecoder.decode(query.substring(query.indexOf("data=") + 5).replace("+", "%2B"), "UTF-8");
            JsonObject json = JsonParser.parseString(new String(Base64.getDecoder().decode(data),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            (exchange.getRequestURI().getPath().startsWith("/engage") ? profiles : events).add(json);
        }
        catch (RuntimeException e)
        {
            answer = "0";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        OutputStream stream = exchange.getResponseBody();
        stream.write(out);
        stream.close();
    }
}
