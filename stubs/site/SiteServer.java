/*
 * Stand-in for the HEARTLINE site's server (see README), which is the maker's and can't be had
 * here. Its own program: an HTTPS server on 127.0.0.1:443 that keeps its state in memory and
 * answers only the endpoints that the app calls, under /api/mobile/v1, the call signals under
 * /call/{id}/signals, member photos and chat attachments. Members and their sessions come from
 * seed.properties, the latest release from app-version.properties (read again at each request),
 * attachments from the folder files/ beside them. A session is the heartline_session cookie that
 * the site's login sets.
 *
 *   java -cp <classes and org.json> SiteServer <folder of seed.properties> <app-version.properties> <keystore.p12> <password>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteServer {
    private static final String API = "/api/mobile/v1";
    private static final long RING_LIMIT_MS = 60_000L;
    private static final Pattern SESSION = Pattern.compile("(?:^|;\\s*)heartline_session=([^;]*)");

    static final class Member {
        int id;
        String name, session, country;
        final Set<String> tokens = new LinkedHashSet<>();
    }

    static final class Message {
        long id;
        int from, to;
        String body;
        boolean read, delivered;
    }

    static final class Call {
        long id, createdAt;
        int caller, callee;
        String type, status = "ringing", ringingAt = "", acceptedAt = "", connectedAt = "";
        final List<JSONObject> signals = new ArrayList<>();
    }

    /** A reply: status and JSON body. */
    static final class Reply {
        final int status;
        final JSONObject body;
        Reply(int status, JSONObject body) { this.status = status; this.body = body; }
    }

    private final Path folder, release;
    private final Properties seed = new Properties();
    private final Map<Integer, Member> members = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<Long, Call> calls = new LinkedHashMap<>();
    private long nextMessageId = 1000, nextCallId = 5000, nextSignalId = 1;

    SiteServer(Path folder, Path release) throws IOException {
        this.folder = folder;
        this.release = release;
        try (InputStream in = Files.newInputStream(folder.resolve("seed.properties"))) { seed.load(in); }
        for (String key : seed.stringPropertyNames()) {
            Matcher m = Pattern.compile("member\\.(\\d+)\\.name").matcher(key);
            if (!m.matches()) continue;
            Member member = new Member();
            member.id = Integer.parseInt(m.group(1));
            member.name = seed.getProperty(key);
            member.session = seed.getProperty("member." + member.id + ".session");
            member.country = seed.getProperty("member." + member.id + ".country", "Unavailable");
            members.put(member.id, member);
        }
    }

    public static void main(String[] args) throws Exception {
        SiteServer site = new SiteServer(Paths.get(args[0]), Paths.get(args[1]));
        char[] password = args[3].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(args[2]))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", site::exchange);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("HEARTLINE stand-in site listening on https://127.0.0.1:443");
    }

    private void exchange(HttpExchange http) throws IOException {
        try (http) {
            String path = http.getRequestURI().getPath();
            byte[] raw = http.getRequestBody().readAllBytes();
            Member member = member(http.getRequestHeaders().getFirst("Cookie"));
            if (path.startsWith("/photos/") || path.startsWith("/attachments/")) {
                Path file = path.startsWith("/photos/") ? folder.resolve("photo.png")
                        : folder.resolve("files").resolve(Paths.get(path).getFileName().toString());
                boolean allowed = path.startsWith("/photos/") || member != null;
                send(http, !allowed ? 401 : Files.isRegularFile(file) ? 200 : 404,
                        allowed && Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0], "application/octet-stream");
                return;
            }
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            Reply reply;
            synchronized (this) { reply = route(http.getRequestMethod(), path, query(http, "after"), member, body); }
            send(http, reply.status, reply.body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (Exception error) {
            send(http, 400, ("{\"message\":" + JSONObject.quote("Bad request: " + error.getMessage()) + "}").getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private static void send(HttpExchange http, int status, byte[] bytes, String type) throws IOException {
        http.getResponseHeaders().set("Content-Type", type);
        http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = http.getResponseBody()) { out.write(bytes); }
    }

    private static String query(HttpExchange http, String name) {
        String q = http.getRequestURI().getRawQuery();
        if (q != null) for (String pair : q.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
        }
        return null;
    }

    private Member member(String cookieHeader) {
        if (cookieHeader == null) return null;
        Matcher m = SESSION.matcher(cookieHeader);
        if (!m.find()) return null;
        for (Member member : members.values()) if (member.session.equals(m.group(1).trim())) return member;
        return null;
    }

    private static Reply ok(JSONObject body) { return new Reply(200, body); }

    private static Reply error(int status, String message) throws Exception { return new Reply(status, new JSONObject().put("message", message)); }

    private Reply route(String method, String path, String after, Member me, JSONObject body) throws Exception {
        if (path.equals(API + "/app-version") && method.equals("GET")) return appVersion();
        if (path.equals(API + "/ice-config") && method.equals("GET")) {
            JSONArray urls = new JSONArray();
            for (String url : seed.getProperty("ice.urls", "").split(",")) if (!url.isBlank()) urls.put(url.trim());
            return ok(new JSONObject().put("ice_servers", new JSONArray().put(new JSONObject().put("urls", urls))));
        }
        if (me == null) return error(401, "Please sign in again.");
        Matcher m;
        if (path.equals(API + "/chats") && method.equals("GET")) {
            int unread = 0;
            for (Message message : messages) if (message.to == me.id && !message.read) unread++;
            return ok(new JSONObject().put("unread_total", unread));
        }
        if (path.equals(API + "/device-token")) {
            String token = body.optString("token", "");
            if (token.isBlank()) return error(422, "A token is required.");
            if (method.equals("POST")) {
                me.tokens.add(token);
                return ok(new JSONObject().put("registered", true));
            }
            if (method.equals("DELETE")) return me.tokens.remove(token) ? ok(new JSONObject().put("removed", true)) : error(404, "This token is not registered.");
        }
        if (path.equals(API + "/message-delivered") && method.equals("POST")) {
            Message message = message(body.optLong("message_id"));
            if (message == null || message.to != me.id) return error(404, "No such message.");
            message.delivered = true;
            return ok(new JSONObject().put("delivered", true));
        }
        if (path.equals(API + "/chat/unread") && method.equals("GET")) {
            JSONArray rows = new JSONArray();
            for (Message message : messages) {
                if (message.to != me.id || message.read) continue;
                Member sender = members.get(message.from);
                rows.put(new JSONObject().put("message_id", String.valueOf(message.id)).put("sender_id", String.valueOf(sender.id))
                        .put("sender_name", sender.name).put("sender_photo", "/photos/" + sender.id + ".png")
                        .put("body", message.body).put("url", "/message/" + sender.id).put("delivered", message.delivered));
            }
            return ok(new JSONObject().put("messages", rows));
        }
        if (path.equals(API + "/chat/read") && method.equals("POST")) {
            int marked = 0;
            for (Message message : messages) if (message.to == me.id && message.from == body.optInt("peer_id") && !message.read) { message.read = true; marked++; }
            return ok(new JSONObject().put("marked", marked));
        }
        if ((m = Pattern.compile(API + "/chat/(\\d+)").matcher(path)).matches() && method.equals("POST")) {
            Member peer = members.get(Integer.parseInt(m.group(1)));
            String text = body.optString("body", "").trim();
            if (peer == null || peer == me) return error(404, "No such member.");
            if (text.isEmpty()) return error(422, "A message is required.");
            Message message = new Message();
            message.id = nextMessageId++;
            message.from = me.id;
            message.to = peer.id;
            message.body = text;
            messages.add(message);
            return ok(new JSONObject().put("message_id", String.valueOf(message.id)));
        }
        if (path.equals(API + "/heartbeat") && method.equals("POST")) return ok(new JSONObject().put("online", true));
        if ((m = Pattern.compile(API + "/call/(\\d+)").matcher(path)).matches() && method.equals("POST")) {
            Member peer = members.get(Integer.parseInt(m.group(1)));
            if (peer == null || peer == me) return error(404, "No such member.");
            if (inCall(peer.id) || inCall(me.id)) return error(409, "This member is busy on another call.");
            Call call = new Call();
            call.id = nextCallId++;
            call.createdAt = System.currentTimeMillis();
            call.caller = me.id;
            call.callee = peer.id;
            call.type = "video".equals(body.optString("type")) ? "video" : "audio";
            calls.put(call.id, call);
            return ok(new JSONObject().put("call_id", String.valueOf(call.id)).put("status", call.status));
        }
        if ((m = Pattern.compile("(" + API + ")?/call/(\\d+)(?:/(\\w+))?").matcher(path)).matches()) {
            Call call = calls.get(Long.parseLong(m.group(2)));
            if (call == null) return error(404, "No such call.");
            if (call.caller != me.id && call.callee != me.id) return error(403, "This call is not yours.");
            expire(call);
            String action = m.group(3) == null ? "" : m.group(3);
            if (m.group(1) == null) return action.equals("signals") ? signals(call, me, method, after, body) : error(404, "Not found.");
            return callAction(call, me, method, action);
        }
        return error(404, "Not found.");
    }

    private Reply appVersion() throws Exception {
        Properties latest = new Properties();
        try (InputStream in = Files.newInputStream(release)) { latest.load(in); }
        JSONObject reply = new JSONObject();
        for (String key : latest.stringPropertyNames()) {
            String value = latest.getProperty(key).trim();
            if (value.matches("true|false")) reply.put(key, Boolean.parseBoolean(value));
            else if (value.matches("-?\\d+")) reply.put(key, Integer.parseInt(value));
            else reply.put(key, value);
        }
        return ok(reply);
    }

    private Message message(long id) {
        for (Message message : messages) if (message.id == id) return message;
        return null;
    }

    private boolean inCall(int memberId) {
        for (Call call : calls.values()) {
            expire(call);
            if ((call.caller == memberId || call.callee == memberId) && (call.status.equals("ringing") || call.status.equals("active"))) return true;
        }
        return false;
    }

    /** A call that nobody answered within the ring limit is missed. */
    private static void expire(Call call) {
        if (call.status.equals("ringing") && System.currentTimeMillis() - call.createdAt > RING_LIMIT_MS) call.status = "missed";
    }

    private Reply callAction(Call call, Member me, String method, String action) throws Exception {
        boolean callee = call.callee == me.id;
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        if (action.isEmpty() && method.equals("GET")) {
            Member peer = members.get(callee ? call.caller : call.callee);
            return ok(new JSONObject().put("call_id", String.valueOf(call.id)).put("call_type", call.type).put("status", call.status)
                    .put("receiver_ringing_at", call.ringingAt).put("accepted_at", call.acceptedAt).put("connected_at", call.connectedAt)
                    .put("peer_id", String.valueOf(peer.id)).put("peer_name", peer.name).put("peer_photo", "/photos/" + peer.id + ".png")
                    .put("caller_country", peer.country));
        }
        if (!method.equals("POST")) return error(404, "Not found.");
        switch (action) {
            case "ringing":
                if (!callee || !call.status.equals("ringing")) return error(409, "This call is not ringing.");
                if (call.ringingAt.isEmpty()) call.ringingAt = now;
                break;
            case "accept":
                if (!callee || !call.status.equals("ringing")) return error(409, "This call is no longer available.");
                call.status = "active";
                call.acceptedAt = now;
                break;
            case "reject":
                if (!callee || !call.status.equals("ringing")) return error(409, "This call is no longer available.");
                call.status = "rejected";
                break;
            case "end":
                if (call.status.equals("ringing") || call.status.equals("active")) call.status = "ended";
                break;
            case "connected":
                if (!call.status.equals("active")) return error(409, "This call is not active.");
                if (call.connectedAt.isEmpty()) call.connectedAt = now;
                break;
            default:
                return error(404, "Not found.");
        }
        return ok(new JSONObject().put("status", call.status));
    }

    /** Signals are numbered in order; each side reads the other side's, after its cursor. */
    private Reply signals(Call call, Member me, String method, String after, JSONObject body) throws Exception {
        if (method.equals("POST")) {
            String type = body.optString("type", "");
            if (type.isEmpty() || body.optJSONObject("payload") == null) return error(422, "A type and a payload are required.");
            JSONObject signal = new JSONObject().put("id", nextSignalId++).put("from", me.id).put("type", type).put("payload", body.getJSONObject("payload"));
            call.signals.add(signal);
            return ok(new JSONObject().put("id", signal.getLong("id")));
        }
        long cursor = after == null || after.isEmpty() ? 0 : Long.parseLong(after);
        JSONArray out = new JSONArray();
        for (JSONObject signal : call.signals) if (signal.getInt("from") != me.id && signal.getLong("id") > cursor) out.put(signal);
        return ok(new JSONObject().put("signals", out));
    }
}
