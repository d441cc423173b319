/*
 * Every request goes through handle. /sms/send is checked against the data file's accounts.
 * /api/login.php issues a fresh random bearer token when the shop code and PIN match. Every other
 * path needs that token before api answers it: an unknown path gives 404 and any exception gives
 * 400. Received bodies are kept per kind in memory, and got reads them back as a copy taken under
 * the same lock.
 */
package com.weltaren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the shop's website (the /api/*.php calls of ServerSync) and for the SMS company's
 * sender-ID service (POST /sms/send, called by SmsGateway). One small HTTP server on 127.0.0.1
 * that answers from its data file (stubs/website.json, or -Dwebsite.data=FILE) and records what
 * it receives. Billing and token purchases are answered unpaid.
 * Run on its own: java -cp ... com.weltaren.stubs.WebsiteStub [port], then point the app's
 * "server_sync" setting "url" at http://127.0.0.1:port.
 */
public final class WebsiteStub {
    /** The data file as loaded; profile posts change its "pay". */
    public final JSONObject data;
    private final HttpServer server;
    private final Map<String, List<JSONObject>> got = new HashMap<>();
    private final Map<String, Integer> owed = new HashMap<>();
    private final Map<String, String> placed = new HashMap<>();
    private String token = "";
    private boolean repliesGiven;

    private WebsiteStub(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(
                System.getProperty("website.data", "stubs/website.json"))), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WebsiteStub start(int port) throws Exception {
        return new WebsiteStub(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What was received on one kind of call: alert, freeze, support, debt, sms, replies, profile, tokens. */
    public List<JSONObject> got(String kind) {
        synchronized (got) {
            return new ArrayList<>(got.getOrDefault(kind, Collections.emptyList()));
        }
    }

    private void record(String kind, JSONObject o) {
        synchronized (got) {
            got.computeIfAbsent(kind, k -> new ArrayList<>()).add(o);
        }
        String s = o.toString();
        System.out.println("website got " + kind + ": " + (s.length() > 160 ? s.substring(0, 160) + "…" : s));
    }

    private void handle(HttpExchange ex) {
        int status = 200;
        JSONObject out;
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject req = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            String path = ex.getRequestURI().getPath();
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            if (path.equals("/sms/send")) {
                out = smsCompany(req);
                status = (Integer) (out.has("status") ? out.remove("status") : 200);
            } else if (path.equals("/api/login.php")) {
                JSONObject shop = data.getJSONObject("shop");
                if (shop.getString("code").equalsIgnoreCase(req.optString("shop").trim())
                        && shop.getString("pin").equals(req.optString("pin"))) {
                    token = UUID.randomUUID().toString();
                    out = ok().put("token", token).put("shop", shop.getString("code")).put("name", shop.optString("name"));
                } else {
                    status = 401;
                    out = fail("Wrong shop code or PIN");
                }
            } else if (token.isEmpty() || !auth.equals("Bearer " + token)) {
                status = 401;
                out = fail("Sign in again");
            } else {
                out = api(path, req);
                if (out == null) {
                    status = 404;
                    out = fail("No such page");
                }
            }
        } catch (Exception e) {
            status = 400;
            out = fail("Bad request: " + e.getMessage());
        }
        try {
            byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        } catch (Exception ignored) { }
    }

    private JSONObject api(String path, JSONObject req) throws Exception {
        switch (path) {
            case "/api/sync.php": {
                JSONObject out = ok();
                if (req.has("replies")) record("replies", req.getJSONObject("replies"));
                // The shop's wording goes to the phone once; what the phone reports is kept.
                if (!repliesGiven && data.has("replies")) {
                    out.put("replies", data.getJSONObject("replies"));
                    repliesGiven = true;
                }
                JSONArray numbers = data.optJSONArray("fraud");
                String hash = numbers == null ? "" : Integer.toHexString(numbers.toString().hashCode());
                if (!hash.equals(req.optString("fraud_hash"))) {
                    out.put("fraud", new JSONObject().put("hash", hash).put("numbers", numbers));
                }
                if (data.has("pay")) out.put("pay", data.getJSONObject("pay"));
                out.put("sender_id_ready", data.getJSONObject("sender_id").optBoolean("ready"));
                return out.put("switches", data.optJSONObject("switches"));
            }
            case "/api/alert.php":
                record("alert", req);
                return ok();
            case "/api/freeze.php":
                record("freeze", req);
                return ok();
            case "/api/profile.php":
                record("profile", req);
                data.put("pay", req);
                return ok();
            case "/api/support.php": {
                if (req.has("text")) record("support", req);
                JSONArray messages = new JSONArray().put(new JSONObject()
                        .put("from", "website").put("text", data.optString("support_hello")));
                for (JSONObject m : got("support")) {
                    messages.put(new JSONObject().put("from", "shop").put("text", m.optString("text")));
                }
                return ok().put("messages", messages);
            }
            case "/api/debt.php": {
                record("debt", req);
                String phone = req.getString("phone");
                synchronized (owed) {
                    owed.merge(phone, req.getInt("amount"), Integer::sum);
                    return ok().put("owed", owed.get(phone));
                }
            }
            case "/api/relay_giveback.php": {
                JSONArray phones = data.optJSONArray("other_phones");
                JSONArray receipts = req.getJSONArray("receipts");
                JSONObject moved = new JSONObject();
                JSONObject kept = new JSONObject();
                synchronized (placed) {
                    for (int i = 0; i < receipts.length(); i++) {
                        String key = receipts.getString(i).toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
                        if (!placed.containsKey(key) && phones != null && phones.length() > 0) {
                            placed.put(key, phones.getString(placed.size() % phones.length()));
                        }
                        if (placed.containsKey(key)) moved.put(key, placed.get(key));
                        else kept.put(key, "no other phone is free");
                    }
                }
                return ok().put("moved", moved).put("kept", kept);
            }
            case "/api/ask.php": {
                record("ask", req);
                JSONObject ask = data.optJSONObject("ask");
                return ok().put("reply", ask == null ? "" : ask.optString(req.optString("lang"), ask.optString("en")));
            }
            case "/api/sms.php": {
                JSONObject sid = data.getJSONObject("sender_id");
                if (!sid.optBoolean("ready")) return fail("The shop's Sender ID is not approved yet");
                record("sms", req.put("sender", sid.optString("name")));
                return ok().put("id", "web-" + got("sms").size());
            }
            case "/api/tokens.php":
            case "/api/billing.php":
                // A stand-in never takes money, so nothing is ever paid for.
                record("tokens", req);
                return ok().put("paid", false).put("tokens", 0);
            default:
                return null;
        }
    }

    /** The SMS company: the key must be one of the data file's accounts and the sender approved for it. */
    private JSONObject smsCompany(JSONObject req) throws Exception {
        JSONArray accounts = data.optJSONArray("sms_accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (!a.optString("api_key").equals(req.optString("api_key"))) continue;
            JSONArray senders = a.optJSONArray("senders");
            for (int s = 0; senders != null && s < senders.length(); s++) {
                if (senders.getString(s).equals(req.optString("sender"))) {
                    record("sms", new JSONObject().put("sender", req.optString("sender"))
                            .put("to", req.optString("to")).put("message", req.optString("message")));
                    return ok().put("id", "msg-" + got("sms").size());
                }
            }
            return fail("Invalid sender id: " + req.optString("sender") + " is not approved for this account")
                    .put("status", 403);
        }
        return fail("401 Unauthorized: invalid api key").put("status", 401);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    private static JSONObject fail(String error) {
        try { return new JSONObject().put("ok", false).put("error", error); }
        catch (Exception e) { return new JSONObject(); }
    }

    public static void main(String[] args) throws Exception {
        WebsiteStub w = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Website stand-in on http://127.0.0.1:" + w.port());
    }
}
