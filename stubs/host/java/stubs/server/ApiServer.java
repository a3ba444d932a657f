// Stand-in for the app's API server: a small HTTP server on 127.0.0.1 that the tests and the start run
// in-process. Bodies are decrypted and answers encrypted with the app's own CryptoUtils; each answer is
// computed from the request and the in-memory state (accounts, tickets, applied payments); locations,
// gateways, products, version, notice and ad settings come from stubs/server/data.json. Every answer is
// HTTP 200 with a JSON status, so the app never moves on to its fixed gateway addresses.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.CryptoUtils;
import app.util.DeviceInfo;

/**
 * Every request goes through handle: the FAQ path is built as plain HTML from the query, any other
 * path has its body decrypted into string parameters by answer, and the JSON reply is encrypted
 * back and always sent with status 200, empty if anything throws. answer records each request's
 * parameters and calls route under the server's lock, which the public calls for tests also take,
 * so the account, token, ticket and log state and the per-request signedIn flag are touched by one
 * thread at a time. A Refused becomes the reply's status and msg, and a success is wrapped as
 * status 0 with data. route lets register through, and otherwise requires a known username with
 * its password (status 2). Most answers end with user, which derives vipType by comparing vipEnd
 * with the current time; applyPurchase extends VIP from the later of now and the old end, and each
 * purchase token counts once.
 */
public class ApiServer {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final JSONObject data;
    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> appliedTokens = new HashMap<>(); // token -> username
    private final List<Map<String, String>> connectionLogs = new ArrayList<>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();
    private final List<String> blockedDevices = new ArrayList<>();
    private int ticketCounter = 0;
    /** Whether the request being answered carries the sign-in identity (set per request by route). */
    private boolean signedIn;

    private static class Account {
        String username, password, deviceId, signInUsername, signInPassword, displayName;
        int loginType;
        long vipEnd;
        boolean trial, restoreNeeded;
        final List<Ticket> tickets = new ArrayList<>();
    }

    private static class Ticket {
        int id;
        boolean viewed = true;
        String log;
        final List<JSONObject> messages = new ArrayList<>(); // {content, time, fromUser}
    }

    /** Refusal of a request: becomes {"status": status, "msg": msg}. */
    private static class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Refused(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private ApiServer() throws Exception {
        data = new JSONObject(readAll(ApiServer.class.getResourceAsStream("/stubs/server/data.json")));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static ApiServer start() {
        try {
            ApiServer s = new ApiServer();
            s.server.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("API server stand-in failed to start", e);
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- calls for tests and the start (the support desk and account set-up) ----

    /** Adds a support answer to the account's ticket and marks the ticket unread. */
    public synchronized void answerTicket(String username, int ticketId, String text) {
        try {
            Ticket t = ticket(known(username), String.valueOf(ticketId));
            t.messages.add(message(text, false));
            t.viewed = false;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * vipType 0 with remainingMs 0: a free account that never had VIP. Otherwise the VIP time ends
     * remainingMs from now (negative: already run out); vipType 2 marks it as a trial.
     */
    public synchronized void setVip(String username, int vipType, long remainingMs) {
        Account a = known(username);
        a.vipEnd = vipType == 0 && remainingMs == 0 ? 0 : System.currentTimeMillis() + remainingMs;
        a.trial = vipType == 2;
    }

    /** Blocks or unblocks a device: registration refuses a blocked device id. */
    public synchronized void setDeviceBlocked(String deviceId, boolean blocked) {
        blockedDevices.remove(deviceId);
        if (blocked) {
            blockedDevices.add(deviceId);
        }
    }

    private Account known(String username) {
        Account a = accounts.get(username);
        if (a == null) {
            throw new IllegalArgumentException("unknown account " + username);
        }
        return a;
    }

    public synchronized List<Map<String, String>> connectionLogs() {
        return new ArrayList<>(connectionLogs);
    }

    /** Params of the last request to path (null if none came). */
    public synchronized Map<String, String> lastParams(String path) {
        return lastParams.get(path);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = "text/plain; charset=utf-8";
        String body;
        try {
            if (path.equals("/api/faq.html")) {
                type = "text/html; charset=utf-8";
                body = faqPage(ex.getRequestURI().getRawQuery());
            } else {
                body = CryptoUtils.encrypt(answer(path, readAll(ex.getRequestBody()),
                        ex.getRemoteAddress().getAddress().getHostAddress()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = "";
        }
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String answer(String path, String cipher, String remoteIp) throws Exception {
        JSONObject out = new JSONObject();
        Map<String, String> params = new HashMap<>();
        try {
            JSONObject in = new JSONObject(CryptoUtils.decrypt(cipher));
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                String k = it.next();
                params.put(k, in.optString(k));
            }
        } catch (Exception e) {
            return out.put("status", 1).put("msg", "bad request").toString();
        }
        try {
            JSONObject result;
            synchronized (this) {
                lastParams.put(path, Collections.unmodifiableMap(params));
                result = route(path, params, remoteIp);
            }
            out.put("status", 0).put("data", result);
        } catch (Refused r) {
            out.put("status", r.status).put("msg", r.getMessage());
        }
        return out.toString();
    }

    private JSONObject route(String path, Map<String, String> p, String remoteIp) throws Exception {
        // A device that signed out calls without the sign-in identity: it is answered as the device account.
        signedIn = path.equals("/api/googleSignIn.json") || p.containsKey("signInUsername");
        if (path.equals("/api/register.json")) {
            return register(p);
        }
        Account a = accounts.get(p.get("username"));
        if (a == null || !a.password.equals(p.get("password"))) {
            throw new Refused(2, "invalid account");
        }
        String channel = p.get("channel");
        switch (path) {
            case "/api/location.json":
                return config(a, channel);
            case "/api/acquire.json":
                return acquire(a, p, channel, remoteIp);
            case "/api/connectionLog.json":
                connectionLogs.add(Collections.unmodifiableMap(p));
                return user(a, channel);
            case "/api/speedStat.json":
                return user(a, channel);
            case "/api/googleSignIn.json":
                return googleSignIn(a, p.get("idToken"), channel);
            case "/api/payment/applyGooglePayment.json":
                if (!applyPurchase(a, p.get("productId"), p.get("token"))) {
                    throw new Refused(1, "purchase already applied");
                }
                return user(a, channel);
            case "/api/payment/applyRecoverPayment.json":
                return recover(a, p.get("purchaseList"), channel);
            case "/api/ticket/listTicket.json":
                return ticketList(a);
            case "/api/ticket/new.json":
                return newTicket(a, p);
            case "/api/ticket/ticketDetail.json":
                return messages(ticket(a, p.get("ticketId")));
            case "/api/ticket/reply.json": {
                Ticket t = ticket(a, p.get("ticketId"));
                t.messages.add(message(required(p.get("content")), true));
                return messages(t);
            }
            case "/api/ticket/setViewed.json":
                ticket(a, p.get("ticketId")).viewed = true;
                return user(a, channel);
            default:
                throw new Refused(4, "unknown path " + path);
        }
    }

    // ---- paths ----

    private JSONObject register(Map<String, String> p) throws Exception {
        String username = p.get("username");
        String deviceId = p.get("deviceId");
        boolean secretOk = false;
        try {
            secretOk = !username.isEmpty() && DeviceInfo.getSecret(username, deviceId).equals(p.get("secret"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!secretOk) {
            throw new Refused(1, "Registration refused: bad secret");
        }
        if (blockedDevices.contains(deviceId)) {
            throw new Refused(1, "This device is blocked");
        }
        Account a = accounts.get(username);
        if (a == null) {
            a = new Account();
            a.username = username;
            a.password = randomString();
            a.deviceId = deviceId;
            accounts.put(username, a);
        }
        JSONObject out = copy(data.getJSONObject("register"));
        JSONObject ads = data.getJSONObject("ads");
        for (String k : new String[] {"topAd", "nativeAd", "fullAd"}) {
            out.put(k, ads.get(k));
        }
        return out.put("user", user(a, p.get("channel")));
    }

    private JSONObject config(Account a, String channel) throws Exception {
        JSONObject out = copy(data.getJSONObject("ads"));
        return out.put("locations", without(data.getJSONArray("locations"), "gateways", "vipOnly"))
                .put("products", without(data.getJSONArray("products"), "days"))
                .put("user", user(a, channel))
                .put("version", data.getJSONObject("version"))
                .put("noticeText", data.getString("noticeText"))
                .put("preferGateway", getUrl());
    }

    private JSONObject acquire(Account a, Map<String, String> p, String channel, String remoteIp) throws Exception {
        JSONObject loc = find(data.getJSONArray("locations"), "location", p.get("location"));
        if (loc == null) {
            throw new Refused(1, "unknown location");
        }
        long now = System.currentTimeMillis();
        if (a.vipEnd > 0 && a.vipEnd <= now) {
            throw new Refused(99, "Your VIP time has run out");
        }
        if (loc.optBoolean("vipOnly") && vipType(a, now) == 0) {
            throw new Refused(101, "This location is for VIP accounts");
        }
        JSONArray gateways = new JSONArray();
        JSONArray src = loc.getJSONArray("gateways");
        for (int i = 0; i < src.length(); i++) {
            gateways.put(copy(src.getJSONObject(i)).put("location", loc.getString("location")));
        }
        String geo = p.get("localGeo");
        return new JSONObject().put("geo", geo == null || geo.isEmpty() ? "US" : geo)
                .put("userIp", remoteIp).put("user", user(a, channel)).put("gateways", gateways);
    }

    private JSONObject googleSignIn(Account a, String idToken, String channel) throws Exception {
        String email, name;
        try {
            String[] parts = idToken.split("\\.");
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            email = claims.getString("email");
            name = claims.optString("name", email);
        } catch (Exception e) {
            throw new Refused(3, "sign-in refused");
        }
        if (email.isEmpty()) {
            throw new Refused(3, "sign-in refused");
        }
        if (!email.equals(a.signInUsername)) {
            a.signInPassword = randomString();
        }
        a.signInUsername = email;
        a.displayName = name;
        a.loginType = 1;
        // The identity paid on another account and this one has no payment: its purchases are to be restored.
        boolean paidElsewhere = false;
        for (Map.Entry<String, String> e : appliedTokens.entrySet()) {
            Account owner = accounts.get(e.getValue());
            if (owner != a && email.equals(owner.signInUsername)) {
                paidElsewhere = true;
            }
        }
        a.restoreNeeded = paidElsewhere && !appliedTokens.containsValue(a.username);
        return user(a, channel);
    }

    /** Adds the product's VIP days; false if the token was applied before. */
    private boolean applyPurchase(Account a, String productId, String token) throws Exception {
        JSONObject product = find(data.getJSONArray("products"), "productId", productId);
        if (product == null) {
            throw new Refused(1, "unknown product");
        }
        if (token == null || token.isEmpty()) {
            throw new Refused(1, "missing purchase token");
        }
        if (appliedTokens.containsKey(token)) {
            return false;
        }
        long now = System.currentTimeMillis();
        a.vipEnd = Math.max(now, a.vipEnd) + product.getInt("days") * DAY_MS;
        a.trial = false;
        appliedTokens.put(token, a.username);
        return true;
    }

    private JSONObject recover(Account a, String purchaseList, String channel) throws Exception {
        JSONArray list;
        try {
            list = new JSONArray(purchaseList);
        } catch (Exception e) {
            list = new JSONArray();
        }
        if (list.length() == 0) {
            throw new Refused(1, "no purchases to restore");
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            try {
                if (o != null) {
                    applyPurchase(a, o.optString("productId"), o.optString("purchaseToken"));
                }
            } catch (Refused skipped) {
                // Entries that are not a known product's purchase are skipped, like tokens applied before.
            }
        }
        a.restoreNeeded = false;
        return user(a, channel);
    }

    private JSONObject newTicket(Account a, Map<String, String> p) throws Exception {
        Ticket t = new Ticket();
        t.messages.add(message(required(p.get("content")), true));
        t.id = ++ticketCounter;
        t.log = p.get("log");
        a.tickets.add(t);
        return ticketList(a);
    }

    private JSONObject ticketList(Account a) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = a.tickets.size() - 1; i >= 0; i--) {
            Ticket t = a.tickets.get(i);
            JSONObject last = t.messages.get(t.messages.size() - 1);
            list.put(copy(last).put("content", t.messages.get(0).getString("content")).put("id", t.id).put("read", t.viewed));
        }
        return new JSONObject().put("tickets", list);
    }

    private JSONObject messages(Ticket t) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject m : t.messages) {
            list.put(copy(m).put("id", t.id).put("read", t.viewed));
        }
        return new JSONObject().put("tickets", list);
    }

    private Ticket ticket(Account a, String ticketId) throws Refused {
        for (Ticket t : a.tickets) {
            if (String.valueOf(t.id).equals(ticketId)) {
                return t;
            }
        }
        throw new Refused(1, "unknown ticket");
    }

    private String faqPage(String rawQuery) throws Exception {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>FAQ</title></head><body>");
        sb.append("<h1>FAQ</h1><p>Answers for ").append(escape(q.get("alias")))
                .append(" (channel ").append(escape(q.get("channel"))).append(")</p>");
        JSONArray faq = data.getJSONArray("faq");
        for (int i = 0; i < faq.length(); i++) {
            JSONObject o = faq.getJSONObject(i);
            sb.append("<h2>").append(escape(o.getString("q"))).append("</h2><p>").append(escape(o.getString("a"))).append("</p>");
        }
        return sb.append("</body></html>").toString();
    }

    // ---- JSON of the state ----

    private static int vipType(Account a, long now) {
        return a.vipEnd > now ? (a.trial ? 2 : 1) : 0;
    }

    private JSONObject user(Account a, String channel) throws Exception {
        long now = System.currentTimeMillis();
        int vipType = vipType(a, now);
        JSONObject o = new JSONObject().put("username", a.username).put("password", a.password);
        if (signedIn && a.signInUsername != null) {
            o.put("signInUsername", a.signInUsername).put("signInPassword", a.signInPassword)
                    .put("displayName", a.displayName);
        }
        o.put("loginType", signedIn ? a.loginType : 0).put("channel", channel)
                .put("userType", appliedTokens.containsValue(a.username) ? 1 : 0)
                .put("vipType", vipType).put("vipExpireTime", vipType == 0 ? 0 : a.vipEnd - now)
                .put("restoreNeeded", a.restoreNeeded);
        if (vipType != 0) {
            o.put("expireText", "Expires " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(a.vipEnd)));
        }
        return o;
    }

    private static JSONObject message(String content, boolean fromUser) throws Exception {
        return new JSONObject().put("content", content).put("time", System.currentTimeMillis()).put("fromUser", fromUser);
    }

    // ---- helpers ----

    private static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; value != null && i < array.length(); i++) {
            if (value.equals(array.getJSONObject(i).optString(key))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** A copy of the array's objects without the keys that only the server reads. */
    private static JSONArray without(JSONArray src, String... keys) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject o = copy(src.getJSONObject(i));
            for (String k : keys) {
                o.remove(k);
            }
            out.put(o);
        }
        return out;
    }

    private static JSONObject copy(JSONObject o) throws Exception {
        return new JSONObject(o.toString());
    }

    private static String required(String content) throws Refused {
        if (content == null || content.trim().isEmpty()) {
            throw new Refused(1, "content is empty");
        }
        return content;
    }

    private String randomString() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
