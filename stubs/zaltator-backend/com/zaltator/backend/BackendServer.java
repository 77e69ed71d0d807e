package com.zaltator.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the payment SDK's backend, which cannot be had: a small HTTP server on loopback
 * (127.0.0.1; port 0 takes any free one). The SDK posts JSON to base URL + "/" + request class
 * name; this server stores what it receives (every call, the purchases opened and sent, uploaded
 * selfies) and answers from it. Nothing here makes a purchase paid or answered: a stored
 * purchase's status is only set by whoever holds the server (a test).
 */
public final class BackendServer
{
    private static final int OK = 0, ERROR = 5, FAILURE = 6, NOTIFICATION_UNHANDLED = 7, ALREADY_OWNED = 8;

    /** One purchase as the backend keeps it. */
    public static final class StoredPurchase
    {
        public final String code, accountId, packageName, sku;
        public String barterId, contactMethod, contactName, cancelReason;
        public boolean sent, handled, managed;
        /** null while waiting for an answer; "responded", "timeout" or "closed" (paid) after. */
        public String status;
        public String purchaseData, dataSignature;

        public StoredPurchase(String code, String accountId, String packageName, String sku)
        {
            this.code = code;
            this.accountId = accountId;
            this.packageName = packageName;
            this.sku = sku;
        }
    }

    /** Every call received, as "path body". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public final List<StoredPurchase> purchases = Collections.synchronizedList(new ArrayList<StoredPurchase>());
    /** Uploaded selfies by upload path. */
    public final Map<String, byte[]> selfies = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    private final HttpServer server;

    public BackendServer(int port) throws IOException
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

    /** The calls received on the given path (request class name). */
    public List<String> callsTo(String name)
    {
        List<String> result = new ArrayList<String>();
        synchronized (calls)
        {
            for (String call : calls)
            {
                if (call.startsWith("/" + name + " "))
                {
                    result.add(call);
                }
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getRawPath();
        JsonObject answer;
        if (path.endsWith("/selfie"))
        {
            calls.add(path + " " + body.length + " bytes");
            selfies.put(path, body);
            answer = answer(OK, null);
        }
        else
        {
            String json = new String(body, StandardCharsets.UTF_8);
            calls.add(path + " " + json);
            synchronized (purchases)
            {
                answer = dispatch(path.substring(path.lastIndexOf('/') + 1), JsonParser.parseString(json).getAsJsonObject());
            }
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream stream = exchange.getResponseBody();
        stream.write(out);
        stream.close();
    }

    private JsonObject dispatch(String call, JsonObject request)
    {
        List<StoredPurchase> mine = purchasesOf(request);
        if (call.equals("CreatePurchaseRequest"))
        {
            return createPurchase(request, mine);
        }
        else if (call.equals("SubmitPurchaseRequest") || call.equals("PurchaseDetailsRequest"))
        {
            StoredPurchase purchase = find(mine, text(request, "purchase_code"));
            if (purchase == null)
            {
                return answer(ERROR, "Purchase does not exist");
            }
            purchase.barterId = text(request, "barter_id");
            purchase.contactName = text(request, "contact_name");
            if (request.has("contact_method"))
            {
                purchase.contactMethod = text(request, "contact_method");
            }
            purchase.sent = true;
            return answer(OK, null);
        }
        else if (call.equals("GetPurchaseStatusRequest"))
        {
            if (mine.isEmpty())
            {
                return answer(ERROR, "User unique id does not exist");
            }
            JsonObject answer = answer(OK, null);
            for (StoredPurchase purchase : mine)
            {
                if (purchase.status != null && !purchase.handled)
                {
                    answer.add("notification", notification(purchase));
                    break;
                }
            }
            return answer;
        }
        else if (call.equals("RegisterUserRequest"))
        {
            // The SDK names a purchase here once its notification was handled.
            StoredPurchase purchase = find(mine, text(request, "sender_id"));
            if (purchase != null)
            {
                purchase.handled = true;
            }
            return answer(OK, null);
        }
        else if (call.equals("UserSettingsRequest"))
        {
            // The SDK's cancel sends the purchase id and the reason here.
            StoredPurchase purchase = find(mine, text(request, "gcm_register_id"));
            if (purchase != null)
            {
                purchase.cancelReason = text(request, "os");
            }
            return answer(OK, null);
        }
        else if (call.equals("GetPaidManagedPurchasesRequest"))
        {
            JsonArray paid = new JsonArray();
            for (StoredPurchase purchase : mine)
            {
                if ("closed".equals(purchase.status) && purchase.managed)
                {
                    JsonObject item = new JsonObject();
                    item.addProperty("purchase_data", purchase.purchaseData);
                    item.addProperty("data_signature", purchase.dataSignature);
                    paid.add(item);
                }
            }
            JsonObject answer = answer(OK, null);
            answer.add("purchases", paid);
            return answer;
        }
        return answer(FAILURE, "Unknown call " + call);
    }

    private JsonObject createPurchase(JsonObject request, List<StoredPurchase> mine)
    {
        String sku = text(request, "sku");
        JsonObject cancelTexts = texts("message", "Cancel this purchase?", "yes", "Yes", "no", "No");
        for (StoredPurchase purchase : mine)
        {
            if (purchase.status != null && !purchase.handled)
            {
                return answer(NOTIFICATION_UNHANDLED, "An answer to an earlier purchase is waiting.");
            }
            if (sku != null && sku.equals(purchase.sku) && "closed".equals(purchase.status) && purchase.managed)
            {
                return answer(ALREADY_OWNED, "This item is already yours.");
            }
            if (sku != null && sku.equals(purchase.sku) && purchase.sent && purchase.status == null
                    && purchase.cancelReason == null)
            {
                JsonObject answer = answer(OK, "Your request for this item is waiting for an answer.");
                answer.add("cancel_purchase_dialog_metadata", cancelTexts);
                return answer;
            }
        }
        StoredPurchase purchase = new StoredPurchase("P" + (purchases.size() + 1), text(request, "account_id"),
                text(request, "package_name"), sku);
        purchases.add(purchase);

        JsonObject answer = answer(OK, null);
        answer.addProperty("purchase_code", purchase.code);
        JsonArray barters = new JsonArray();
        barters.add(texts("id", "b1", "title", "I will tidy my room"));
        barters.add(texts("id", "b2", "title", "I will wash the dishes"));
        answer.add("barter_options", barters);
        answer.addProperty("default_barter_id", "b1");
        // The contacts this user sent purchases to before.
        JsonArray parents = new JsonArray();
        List<String> names = new ArrayList<String>();
        for (StoredPurchase earlier : mine)
        {
            if (earlier.sent && earlier.contactName != null && !names.contains(earlier.contactName))
            {
                names.add(earlier.contactName);
                parents.add(texts("display_name", earlier.contactName, "parent_id", "parent-" + names.size()));
            }
        }
        answer.add("associated_parents", parents);
        answer.addProperty("contact_dialog_match_pattern", "^\\+?[0-9 ()-]{5,}$");
        answer.addProperty("download_zaltator_parent_app_text", "Get the app to answer requests.");
        answer.add("barters_dialog_metadata", texts("header", "What will you do in return?"));
        answer.add("contacts_dialog_metadata", texts("header", "Who should buy it?", "message",
                "Choose a contact.", "button", "Next"));
        answer.add("selfie_dialog_metadata", texts("header", "Add a selfie", "title", "Smile!",
                "button_capture", "Capture", "button_send", "Send", "upload_url", getUrl()));
        answer.add("summary_dialog_metadata", texts("header", "Request sent", "message",
                "Your request is on its way.", "button", "Done"));
        answer.add("sharing_dialog_metadata", texts("header", "Tell them", "message",
                "Send %s a message about it.", "button", "Share"));
        answer.add("cancel_purchase_dialog_metadata", cancelTexts);
        return answer;
    }

    private JsonObject notification(StoredPurchase purchase)
    {
        String description = "closed".equals(purchase.status) ? purchase.contactName + " bought it for you."
                : "responded".equals(purchase.status) ? purchase.contactName + " answered your request."
                : "No answer came in time.";
        JsonObject notification = texts("purchase_id", purchase.code, "product_id", purchase.sku,
                "status", purchase.status, "purchase_data", purchase.purchaseData,
                "data_signature", purchase.dataSignature);
        notification.add("status_dialog_metadata", texts("header", "Your request", "title", purchase.sku,
                "description", description, "button", "OK"));
        return notification;
    }

    private List<StoredPurchase> purchasesOf(JsonObject request)
    {
        List<StoredPurchase> result = new ArrayList<StoredPurchase>();
        for (StoredPurchase purchase : purchases)
        {
            if (purchase.accountId.equals(text(request, "account_id"))
                    && purchase.packageName.equals(text(request, "package_name")))
            {
                result.add(purchase);
            }
        }
        return result;
    }

    private static StoredPurchase find(List<StoredPurchase> purchases, String code)
    {
        for (StoredPurchase purchase : purchases)
        {
            if (purchase.code.equals(code))
            {
                return purchase;
            }
        }
        return null;
    }

    private static JsonObject answer(int code, String details)
    {
        JsonObject answer = new JsonObject();
        answer.addProperty("response_code", code);
        answer.addProperty("response_details", details);
        return answer;
    }

    private static JsonObject texts(String... keysAndValues)
    {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            object.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static String text(JsonObject object, String key)
    {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
