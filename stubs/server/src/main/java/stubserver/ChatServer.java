// A small working stand-in for the app's chat server, which can't be had here. It serves the calls
// that the app makes through api/Api.kt and its realtime stream (GET /v1/realtime), and no others,
// over HTTP on 127.0.0.1, keeps all state in memory and does the real work those calls ask for.
// Recharge is a billing stand-in: it always answers unpaid.
// Start: mvn -q -f stubs/server/pom.xml compile exec:java -Dexec.args=8080
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class ChatServer {
    /** Access-token lifetime; tests may lower it (or call {@link #expireAccessTokens()}). */
    static long accessTtlSeconds() { return Long.getLong("stubserver.accessTtlSeconds", 900); }
    static final long SESSION_SECONDS = 30L * 24 * 3600, CODE_MILLIS = 10 * 60_000;
    static final long IMAGE_MAX = 20L << 20, FILE_MAX = 50L << 20, VIDEO_MAX = 100L << 20;
    private static final DateTimeFormatter TS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Gson GSON = new Gson();
    private static final SecureRandom RND = new SecureRandom();
    private static final Set<String> PUBLIC = Set.of("POST /v1/auth/send-register-code", "POST /v1/auth/register",
            "POST /v1/auth/login", "POST /v1/auth/refresh", "POST /v1/auth/send-reset-code",
            "POST /v1/auth/reset-password", "GET /v1/config/limits");

    static final class User {
        int id; String email, password, nickname = "", bio = "", avatarUrl = "";
        final Set<Integer> friends = new LinkedHashSet<>(), blocks = new LinkedHashSet<>();
    }
    static final class Sess { int id, userId; String label, refresh, pushToken; long expiresAt; }
    record Access(Sess sess, long expMillis) {}
    record Code(String code, long expMillis) {}
    record Upload(String mime, byte[] bytes) {}
    static final class Req { int id, from, to, cid; String status = "pending"; } // friend or group-invite request
    static final class Prefs { boolean pinned, muted; int readSeq; }
    static final class Conv {
        int id, owner, lastSeq; long activity; String kind, name = "", notice = "", avatarUrl = "", createdAt, dissolvedAt;
        boolean muteAll;
        final Map<Integer, String> roles = new LinkedHashMap<>(); // members, in join order
        final Map<Integer, Long> muteUntil = new HashMap<>();
        final Map<Integer, Prefs> prefs = new HashMap<>();
        final List<Msg> msgs = new ArrayList<>();
        Prefs prefs(int uid) { return prefs.computeIfAbsent(uid, k -> new Prefs()); }
        boolean isAdmin(int uid) { String r = roles.get(uid); return "owner".equals(r) || "admin".equals(r); }
        List<Integer> admins() { return roles.keySet().stream().filter(this::isAdmin).collect(Collectors.toList()); }
    }
    static final class Msg {
        int id, cid, seq, sender; String type, content, createdAt, mediaUrl, clientMsgId;
        JsonObject quote; JsonArray atUserIds; boolean atAll, revoked;
        final Set<Integer> hiddenFor = new HashSet<>();
    }
    static final class Packet {
        int id, cid, sender, count, total, per; String greeting, mode; Msg msg;
        final Deque<Integer> shares = new ArrayDeque<>();
        final Map<Integer, Integer> claims = new LinkedHashMap<>();
    }
    /** All state; {@link #reset()} replaces it. */
    static final class Data {
        int nextId = 1, nextUser = 100000; long tick;
        final Map<Integer, User> users = new LinkedHashMap<>();
        final Map<String, Code> codes = new HashMap<>(); // "register:<email>" / "reset:<email>"
        final Map<String, Access> tokens = new HashMap<>();
        final Map<Integer, Sess> sessions = new LinkedHashMap<>();
        final Map<Integer, Req> friendReqs = new LinkedHashMap<>(), invites = new LinkedHashMap<>();
        final Map<Integer, Conv> convs = new LinkedHashMap<>();
        final Map<Integer, Msg> msgs = new HashMap<>();
        final Map<Integer, Packet> packets = new HashMap<>();
        final Map<Integer, List<JsonObject>> ledger = new HashMap<>();
        final List<JsonObject> moments = new ArrayList<>();
        final Map<String, Upload> files = new HashMap<>();
        final Map<Integer, List<OutputStream>> streams = new HashMap<>();
    }
    static final class Fail extends RuntimeException {
        final int status; final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }
    static Fail fail(int status, String message) {
        return new Fail(status, switch (status) { case 401 -> "UNAUTHORIZED"; case 402 -> "PAYMENT_REQUIRED";
            case 403 -> "FORBIDDEN"; case 404 -> "NOT_FOUND"; case 409 -> "CONFLICT"; case 413 -> "TOO_LARGE";
            default -> "BAD_REQUEST"; }, message);
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private Data d = new Data();

    private ChatServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ChatServer start(int port) {
        try { return new ChatServer(port); } catch (IOException e) { throw new IllegalStateException(e); }
    }
    public int port() { return http.getAddress().getPort(); }
    public void stop() { synchronized (this) { closeStreams(); } http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws InterruptedException {
        ChatServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in chat server on http://127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    // ---- Java-side hooks for tests (not HTTP endpoints) ----
    /** Forgets every user, message and token, and drops open realtime streams. */
    public synchronized void reset() { closeStreams(); d = new Data(); }
    /** Makes every access token issued so far expired (refresh tokens keep working). */
    public synchronized void expireAccessTokens() { d.tokens.replaceAll((k, a) -> new Access(a.sess(), 0)); }
    /** userId blocks blockedUserId (the app has no call that adds a block). */
    public synchronized void block(int userId, int blockedUserId) { user(userId).blocks.add(blockedUserId); }
    /** How many realtime streams of userId are open (tests wait for the app's connection). */
    public synchronized int realtimeStreams(int userId) { return d.streams.getOrDefault(userId, List.of()).size(); }
    /** Makes a member of group cid an admin (the app has no call that assigns the role). */
    public synchronized void makeAdmin(int cid, int userId) { group(cid).roles.replace(userId, "admin"); }

    // ---- HTTP plumbing ----
    private void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            if (method.equals("GET") && path.startsWith("/v1/media/")) { serveMedia(ex, path.substring(10)); return; }
            byte[] raw = ex.getRequestBody().readAllBytes();
            List<Integer> ids = new ArrayList<>();
            String key = method + " " + Arrays.stream(path.split("/")).map(seg -> {
                if (!seg.matches("\\d{1,9}")) return seg;
                ids.add(Integer.parseInt(seg));
                return "{}";
            }).collect(Collectors.joining("/"));
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            JsonObject body = new JsonObject();
            if (ct.contains("json") && raw.length > 0) {
                JsonElement el = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (el.isJsonObject()) body = el.getAsJsonObject();
            }
            JsonObject out;
            synchronized (this) {
                User me = PUBLIC.contains(key) ? null : authenticate(ex);
                if (key.equals("GET /v1/realtime")) { openStream(ex, me); return; }
                out = route(key, ids, body, query(ex), me, ex, raw, ct);
            }
            send(ex, 200, out);
        } catch (Fail f) {
            send(ex, f.status, obj("error", obj("code", f.code, "message", f.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, e instanceof RuntimeException && !(e instanceof NullPointerException) ? 400 : 500,
                    obj("error", obj("code", "BAD_REQUEST", "message", "请求无效: " + e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, JsonObject body) {
        try {
            byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
        } catch (IOException ignored) { }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private User authenticate(HttpExchange ex) {
        String h = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Access a = h.startsWith("Bearer ") ? d.tokens.get(h.substring(7).trim()) : null;
        if (a == null || a.expMillis() <= System.currentTimeMillis() || !d.sessions.containsValue(a.sess())) {
            throw fail(401, "登录已过期，请重新登录");
        }
        currentSession = a.sess();
        return user(a.sess().userId);
    }
    private Sess currentSession;

    // ---- realtime: one JSON event per line on a response that stays open ----
    private void openStream(HttpExchange ex, User me) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/x-ndjson; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        os.flush();
        d.streams.computeIfAbsent(me.id, k -> new ArrayList<>()).add(os);
        try { // holds the exchange open until a write fails or stop/reset drops the stream
            while (d.streams.getOrDefault(me.id, List.of()).contains(os)) wait();
        } catch (InterruptedException ignored) { }
    }

    private void push(int uid, JsonObject event) {
        List<OutputStream> list = d.streams.get(uid);
        if (list == null) return;
        byte[] line = (event + "\n").getBytes(StandardCharsets.UTF_8);
        if (list.removeIf(os -> {
            try { os.write(line); os.flush(); return false; } catch (IOException e) { return true; }
        })) notifyAll();
    }
    private void inbox(Collection<Integer> uids) { for (int u : uids) push(u, obj("type", "inbox")); }
    private void pushDeleted(Conv c, Msg m) {
        for (int u : c.roles.keySet()) push(u, obj("type", "messageDeleted", "conversationId", c.id, "messageId", m.id));
    }

    private void closeStreams() {
        d.streams.values().forEach(l -> l.forEach(os -> { try { os.close(); } catch (IOException ignored) { } }));
        d.streams.clear();
        notifyAll();
    }

    // ---- JSON helpers ----
    /** Builds an object from key/value pairs, leaving out null values (the app's JSON-null hazard). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null) continue;
            if (v instanceof Collection<?> c) {
                JsonArray a = new JsonArray();
                c.forEach(x -> a.add(x instanceof JsonElement e ? e : GSON.toJsonTree(x)));
                v = a;
            }
            o.add((String) kv[i], v instanceof JsonElement e ? e : GSON.toJsonTree(v));
        }
        return o;
    }
    static String str(JsonObject b, String k) {
        JsonElement e = b.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
    static String text(JsonObject b, String k) { String s = str(b, k); return s == null ? "" : s.trim(); }
    static Long num(JsonObject b, String k) {
        JsonElement e = b.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsLong();
    }
    static int need(JsonObject b, String k) {
        Long v = num(b, k);
        if (v == null) throw fail(400, "缺少参数 " + k);
        return v.intValue();
    }
    static String now() { return TS.format(Instant.ofEpochMilli(System.currentTimeMillis())); }
    static String blankToNull(String s) { return s == null || s.isBlank() ? null : s; }
    private int newId() { return d.nextId++; }

    // ---- lookups ----
    private User user(int id) {
        User u = d.users.get(id);
        if (u == null) throw fail(404, "用户不存在");
        return u;
    }
    private User userByEmail(String email) {
        return d.users.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }
    private String nameOf(int uid) {
        User u = d.users.get(uid);
        return u == null || u.nickname.isBlank() ? "用户 " + uid : u.nickname;
    }
    private Conv conv(int cid, User me) {
        Conv c = d.convs.get(cid);
        if (c == null) throw fail(404, "会话不存在");
        if (!c.roles.containsKey(me.id)) throw fail(403, "你不在该会话中");
        return c;
    }
    private Conv group(int cid) {
        Conv c = d.convs.get(cid);
        if (c == null || !c.kind.equals("group")) throw fail(404, "群聊不存在");
        return c;
    }
    private Conv myGroup(int cid, User me) { group(cid); return conv(cid, me); }
    private Conv adminGroup(int cid, User me) {
        Conv c = liveGroup(cid, me);
        if (!c.isAdmin(me.id)) throw fail(403, "只有群主或管理员可以操作");
        return c;
    }
    private Conv liveGroup(int cid, User me) {
        Conv c = myGroup(cid, me);
        if (c.dissolvedAt != null) throw fail(403, "该群聊已解散");
        return c;
    }
    private Conv ownerGroup(int cid, User me) {
        Conv c = liveGroup(cid, me);
        if (c.owner != me.id) throw fail(403, "只有群主可以操作");
        return c;
    }
    private Msg message(int id, User me) {
        Msg m = d.msgs.get(id);
        if (m == null || m.hiddenFor.contains(me.id)) throw fail(404, "消息不存在");
        conv(m.cid, me);
        return m;
    }

    // ---- domain JSON ----
    private JsonObject userJson(User u) {
        return obj("id", u.id, "nickname", u.nickname, "email", u.email, "bio", u.bio,
                "avatarUrl", blankToNull(u.avatarUrl), "canSendRedPacket", true);
    }
    private JsonObject msgJson(Msg m) {
        User s = d.users.get(m.sender);
        return obj("id", m.id, "conversationId", m.cid, "seq", m.seq, "type", m.type, "content", m.content,
                "createdAt", m.createdAt, "senderId", m.sender, "senderNickname", s == null ? "" : s.nickname,
                "senderAvatarUrl", s == null ? null : blankToNull(s.avatarUrl), "mediaUrl", m.mediaUrl,
                "quote", m.quote, "atUserIds", m.atUserIds, "atAll", m.atAll ? true : null,
                "revoked", m.revoked ? true : null, "clientMsgId", m.clientMsgId);
    }
    private static String preview(Msg m) {
        if (m.revoked) return "[消息已撤回]";
        switch (m.type) {
            case "text": case "system": return m.content;
            case "red_packet": return "[星路红包] " + JsonParser.parseString(m.content).getAsJsonObject().get("greeting").getAsString();
            default:
                String label = Map.of("image", "[图片]", "video", "[视频]", "audio", "[语音]").getOrDefault(m.type, "[文件]");
                return m.content.isEmpty() ? label : label + " " + m.content;
        }
    }
    private List<Msg> visible(Conv c, User me) {
        return c.msgs.stream().filter(m -> !m.hiddenFor.contains(me.id)).collect(Collectors.toList());
    }
    private JsonObject convJson(Conv c, User me) {
        List<Msg> vis = visible(c, me);
        Msg last = vis.isEmpty() ? null : vis.get(vis.size() - 1);
        Prefs p = c.prefs(me.id);
        boolean direct = c.kind.equals("direct");
        User peer = direct ? d.users.get(c.roles.keySet().stream().filter(id -> id != me.id).findFirst().orElse(me.id)) : null;
        long unread = vis.stream().filter(m -> m.seq > p.readSeq && m.sender != me.id).count();
        return obj("conversationId", c.id, "kind", c.kind,
                "title", direct ? peer.nickname : null, "peerUserId", direct ? peer.id : null, "name", direct ? null : c.name,
                "chatPreview", last == null ? "" : preview(last),
                "lastMessage", last == null ? null : obj("preview", preview(last), "at", last.createdAt, "seq", last.seq),
                "updatedAt", last == null ? c.createdAt : last.createdAt, "unreadCount", unread,
                "pinned", p.pinned, "muted", p.muted,
                "avatarUrl", blankToNull(direct ? peer.avatarUrl : c.avatarUrl), "dissolvedAt", c.dissolvedAt);
    }

    // ---- domain actions ----
    private Conv newConv(String kind, int owner) {
        Conv c = new Conv();
        c.id = newId(); c.kind = kind; c.owner = owner; c.createdAt = now(); c.activity = ++d.tick;
        d.convs.put(c.id, c);
        return c;
    }
    /** Appends a message with the conversation's next seq and pushes it to every member. */
    private Msg addMsg(Conv c, int sender, String type, String content) {
        Msg m = new Msg();
        m.id = newId(); m.cid = c.id; m.seq = ++c.lastSeq; m.sender = sender; m.type = type; m.content = content;
        m.createdAt = now();
        c.msgs.add(m); d.msgs.put(m.id, m); c.activity = ++d.tick;
        if (sender > 0) c.prefs(sender).readSeq = m.seq;
        return m;
    }
    private void announce(Conv c, Msg m) {
        for (int u : c.roles.keySet()) if (!m.hiddenFor.contains(u)) push(u, obj("type", "message", "message", msgJson(m)));
    }
    private void system(Conv c, String content) { announce(c, addMsg(c, 0, "system", content)); }
    private void checkCanSend(Conv c, User me) {
        if (c.dissolvedAt != null) throw fail(403, "该群聊已解散，无法发送消息");
        if (c.muteUntil.getOrDefault(me.id, 0L) > System.currentTimeMillis()) throw fail(403, "你已被禁言");
        if (c.muteAll && !c.isAdmin(me.id)) throw fail(403, "全员禁言中");
        if (c.kind.equals("direct") && c.roles.keySet().stream().anyMatch(u -> d.users.get(u).blocks.contains(me.id))) {
            throw fail(403, "消息已发出，但被对方拒收了");
        }
    }
    private void addMember(Conv c, int uid) {
        user(uid);
        if (c.roles.putIfAbsent(uid, "member") != null) return;
        c.prefs.remove(uid);
        c.prefs(uid).readSeq = c.lastSeq;
        system(c, nameOf(uid) + " 加入了群聊");
        inbox(List.of(uid));
    }
    private void ledger(int uid, int cents, String kind, String note) {
        d.ledger.computeIfAbsent(uid, k -> new ArrayList<>()).add(0,
                obj("id", newId(), "amountCents", cents, "kind", kind, "note", note, "createdAt", now()));
    }
    private static String codeKey(String purpose, String email) { return purpose + ":" + email.toLowerCase(Locale.ROOT); }
    private String issueCode(String purpose, String email) {
        String code = String.format("%06d", RND.nextInt(1_000_000));
        d.codes.put(codeKey(purpose, email), new Code(code, System.currentTimeMillis() + CODE_MILLIS));
        return code;
    }
    private void useCode(String purpose, String email, String code) {
        String key = codeKey(purpose, email);
        Code c = d.codes.get(key);
        if (c == null || c.expMillis() < System.currentTimeMillis() || !c.code().equals(code)) throw fail(400, "验证码错误或已过期");
        d.codes.remove(key);
    }
    private JsonObject login(User u, HttpExchange ex) {
        Sess s = new Sess();
        s.id = newId(); s.userId = u.id; s.refresh = token();
        s.label = Objects.toString(ex.getRequestHeaders().getFirst("User-Agent"), "");
        s.expiresAt = System.currentTimeMillis() / 1000 + SESSION_SECONDS;
        d.sessions.put(s.id, s);
        return obj("accessToken", access(s), "refreshToken", s.refresh, "userId", u.id);
    }
    private String access(Sess s) {
        String t = token();
        d.tokens.put(t, new Access(s, System.currentTimeMillis() + accessTtlSeconds() * 1000));
        return t;
    }
    private static String token() {
        byte[] b = new byte[24];
        RND.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- the app's calls ----
    private JsonObject route(String key, List<Integer> ids, JsonObject b, Map<String, String> q, User me,
                             HttpExchange ex, byte[] raw, String ct) {
        int id = ids.isEmpty() ? 0 : ids.get(0);
        switch (key) {
            // -- auth --
            case "POST /v1/auth/send-register-code": {
                String email = text(b, "email");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, "请输入有效的邮箱地址");
                if (userByEmail(email) != null) throw fail(400, "该邮箱已注册");
                return obj("message", "验证码已发送", "_devRegisterCode", issueCode("register", email));
            }
            case "POST /v1/auth/register": {
                String email = text(b, "email"), password = Objects.toString(str(b, "password"), "");
                if (userByEmail(email) != null) throw fail(400, "该邮箱已注册");
                if (password.isEmpty()) throw fail(400, "请输入密码");
                useCode("register", email, text(b, "code"));
                User u = new User();
                u.id = d.nextUser++; u.email = email; u.password = password;
                d.users.put(u.id, u);
                return login(u, ex);
            }
            case "POST /v1/auth/login": {
                User u = userByEmail(text(b, "email"));
                if (u == null || !u.password.equals(str(b, "password"))) throw fail(400, "邮箱或密码错误");
                return login(u, ex);
            }
            case "POST /v1/auth/refresh": {
                String rt = text(b, "refreshToken");
                Sess s = d.sessions.values().stream().filter(x -> x.refresh.equals(rt)).findFirst().orElse(null);
                if (s == null || s.expiresAt < System.currentTimeMillis() / 1000) throw fail(401, "登录已失效，请重新登录");
                return obj("accessToken", access(s), "refreshToken", s.refresh);
            }
            case "POST /v1/auth/send-reset-code": {
                String email = text(b, "email");
                if (userByEmail(email) == null) throw fail(400, "该邮箱未注册");
                return obj("message", "验证码已发送", "_devResetToken", issueCode("reset", email));
            }
            case "POST /v1/auth/reset-password": {
                String email = text(b, "email"), pw = Objects.toString(str(b, "newPassword"), "");
                User u = userByEmail(email);
                if (u == null) throw fail(400, "该邮箱未注册");
                if (pw.isEmpty()) throw fail(400, "请输入新密码");
                useCode("reset", email, text(b, "token"));
                u.password = pw;
                return obj("ok", true);
            }
            case "GET /v1/config/limits":
                return obj("imageMaxBytes", IMAGE_MAX, "fileMaxBytes", FILE_MAX, "videoMaxBytes", VIDEO_MAX);

            // -- current user, sessions --
            case "GET /v1/me": return obj("user", userJson(me));
            case "PATCH /v1/me": {
                if (b.has("nickname")) me.nickname = text(b, "nickname");
                if (b.has("bio")) me.bio = text(b, "bio");
                if (b.has("avatarUrl")) me.avatarUrl = text(b, "avatarUrl");
                return obj("user", userJson(me));
            }
            case "GET /v1/me/qr-card": return obj("type", "user", "userId", me.id, "nickname", me.nickname);
            case "POST /v1/me/push-token": currentSession.pushToken = text(b, "token"); return obj("ok", true);
            case "GET /v1/me/sessions": {
                long nowS = System.currentTimeMillis() / 1000;
                return obj("sessions", d.sessions.values().stream().filter(s -> s.userId == me.id && s.expiresAt > nowS)
                        .map(s -> obj("id", s.id, "deviceLabel", s.label, "current", s == currentSession, "expiresAt", s.expiresAt))
                        .collect(Collectors.toList()));
            }
            case "DELETE /v1/me/sessions/{}": {
                Sess s = d.sessions.get(id);
                if (s == null || s.userId != me.id) throw fail(404, "会话不存在");
                d.sessions.remove(id);
                d.tokens.values().removeIf(a -> a.sess() == s);
                return obj("ok", true);
            }

            // -- friends, blocks --
            case "GET /v1/friends":
                return obj("items", me.friends.stream().map(this::user)
                        .map(f -> obj("id", f.id, "nickname", f.nickname, "remark", "", "avatarUrl", blankToNull(f.avatarUrl)))
                        .collect(Collectors.toList()));
            case "POST /v1/friends/requests": {
                Long to = num(b, "toUserId");
                User t = to != null ? d.users.get(to.intValue()) : userByEmail(text(b, "email"));
                if (t == null) throw fail(400, "用户不存在");
                if (t.id == me.id) throw fail(400, "不能添加自己为好友");
                if (me.friends.contains(t.id)) throw fail(400, "你们已经是好友");
                if (t.blocks.contains(me.id)) throw fail(400, "对方拒绝添加好友");
                if (d.friendReqs.values().stream().anyMatch(r -> r.from == me.id && r.to == t.id && r.status.equals("pending"))) {
                    throw fail(400, "已发送过好友申请，请等待对方处理");
                }
                Req r = new Req();
                r.id = newId(); r.from = me.id; r.to = t.id;
                d.friendReqs.put(r.id, r);
                inbox(List.of(t.id));
                return obj("id", r.id);
            }
            case "GET /v1/friends/requests/incoming":
                return obj("items", d.friendReqs.values().stream().filter(r -> r.to == me.id && r.status.equals("pending"))
                        .map(r -> obj("id", r.id, "from_user_id", r.from, "from_nickname", user(r.from).nickname))
                        .collect(Collectors.toList()));
            case "GET /v1/friends/requests/outgoing": {
                List<Req> out = d.friendReqs.values().stream().filter(r -> r.from == me.id).collect(Collectors.toList());
                Collections.reverse(out);
                return obj("items", out.stream().map(r -> obj("to_user_id", r.to, "to_nickname", user(r.to).nickname,
                        "status", r.status)).collect(Collectors.toList()));
            }
            case "POST /v1/friends/requests/{}/accept":
            case "POST /v1/friends/requests/{}/reject": {
                Req r = d.friendReqs.get(id);
                if (r == null || r.to != me.id) throw fail(404, "好友申请不存在");
                if (!r.status.equals("pending")) throw fail(400, "该申请已处理");
                r.status = key.endsWith("accept") ? "accepted" : "rejected";
                if (r.status.equals("accepted")) {
                    me.friends.add(r.from);
                    user(r.from).friends.add(me.id);
                    Set<Integer> pair = Set.of(r.from, me.id);
                    Conv c = d.convs.values().stream().filter(x -> x.kind.equals("direct") && x.roles.keySet().equals(pair))
                            .findFirst().orElseGet(() -> {
                                Conv n = newConv("direct", 0);
                                n.roles.put(r.from, "member");
                                n.roles.put(me.id, "member");
                                return n;
                            });
                    system(c, "{\"kind\":\"friend_connected\"}");
                }
                inbox(List.of(r.from, me.id));
                return obj("ok", true);
            }
            case "GET /v1/blocks":
                return obj("items", me.blocks.stream().map(u -> obj("userId", u, "nickname", user(u).nickname))
                        .collect(Collectors.toList()));
            case "DELETE /v1/blocks/{}":
                if (!me.blocks.remove(id)) throw fail(404, "该用户不在黑名单中");
                return obj("ok", true);

            // -- conversations, messages --
            case "GET /v1/conversations":
                return obj("items", d.convs.values().stream().filter(c -> c.roles.containsKey(me.id))
                        .sorted(Comparator.comparing((Conv c) -> !c.prefs(me.id).pinned)
                                .thenComparing(c -> -c.activity))
                        .map(c -> convJson(c, me)).collect(Collectors.toList()));
            case "PATCH /v1/conversations/{}/prefs": {
                Prefs p = conv(id, me).prefs(me.id);
                if (b.has("pinned")) p.pinned = b.get("pinned").getAsBoolean();
                if (b.has("muted")) p.muted = b.get("muted").getAsBoolean();
                return obj("pinned", p.pinned, "muted", p.muted);
            }
            case "GET /v1/conversations/{}/messages": {
                Conv c = conv(id, me);
                List<Msg> vis = visible(c, me);
                int limit = Math.max(1, Math.min(500, Integer.parseInt(q.getOrDefault("limit", "50"))));
                if (q.containsKey("afterSeq")) {
                    int s = Integer.parseInt(q.get("afterSeq"));
                    vis = vis.stream().filter(m -> m.seq > s).collect(Collectors.toList());
                } else {
                    int s = Integer.parseInt(q.getOrDefault("beforeSeq", String.valueOf(Integer.MAX_VALUE)));
                    vis = vis.stream().filter(m -> m.seq < s).collect(Collectors.toList());
                    vis = vis.subList(Math.max(0, vis.size() - limit), vis.size());
                }
                return obj("items", vis.stream().map(this::msgJson).collect(Collectors.toList()), "dissolved", c.dissolvedAt != null);
            }
            case "POST /v1/conversations/{}/messages": {
                Conv c = conv(id, me);
                String cm = blankToNull(str(b, "clientMsgId"));
                Optional<Msg> dup = c.msgs.stream().filter(m -> cm != null && cm.equals(m.clientMsgId) && m.sender == me.id).findFirst();
                if (dup.isPresent()) return obj("message", msgJson(dup.get()));
                checkCanSend(c, me);
                String type = Objects.toString(blankToNull(str(b, "type")), "text"), content = Objects.toString(str(b, "content"), "");
                String media = blankToNull(str(b, "mediaUrl"));
                if (!Set.of("text", "image", "file", "video", "audio").contains(type)) throw fail(400, "不支持的消息类型");
                if (type.equals("text") ? content.isBlank() : media == null) throw fail(400, "消息内容不能为空");
                Long quoteId = num(b, "quoteMessageId");
                Msg quoted = quoteId == null ? null : d.msgs.get(quoteId.intValue());
                if (quoteId != null && (quoted == null || quoted.cid != c.id)) throw fail(400, "引用的消息不存在");
                Msg m = addMsg(c, me.id, type, content);
                m.mediaUrl = media; m.clientMsgId = cm;
                if (quoted != null) m.quote = obj("messageId", quoted.id, "label", nameOf(quoted.sender) + ": " + preview(quoted));
                if (b.has("atUserIds") && b.get("atUserIds").isJsonArray()) {
                    m.atUserIds = new JsonArray();
                    b.getAsJsonArray("atUserIds").forEach(e -> { if (c.roles.containsKey(e.getAsInt())) m.atUserIds.add(e.getAsInt()); });
                }
                m.atAll = b.has("atAll") && b.get("atAll").getAsBoolean();
                announce(c, m);
                return obj("message", msgJson(m));
            }
            case "POST /v1/conversations/{}/read": {
                Conv c = conv(id, me);
                Prefs p = c.prefs(me.id);
                p.readSeq = Math.max(p.readSeq, Math.min(c.lastSeq, need(b, "seq")));
                inbox(List.of(me.id));
                return obj("ok", true, "readSeq", p.readSeq);
            }
            case "POST /v1/messages/{}/revoke": {
                Msg m = message(id, me);
                if (m.sender != me.id) throw fail(403, "只能撤回自己发送的消息");
                m.revoked = true; m.content = ""; m.mediaUrl = null; m.quote = null;
                announce(d.convs.get(m.cid), m);
                return obj("ok", true);
            }
            case "POST /v1/messages/{}/hide-for-me":
                message(id, me).hiddenFor.add(me.id);
                inbox(List.of(me.id));
                return obj("ok", true);
            case "POST /v1/messages/{}/delete-for-both": {
                Msg m = message(id, me);
                Conv c = d.convs.get(m.cid);
                if (m.sender != me.id && !c.kind.equals("direct") && !c.isAdmin(me.id)) throw fail(403, "无权删除该消息");
                c.msgs.remove(m); d.msgs.remove(m.id);
                pushDeleted(c, m);
                inbox(c.roles.keySet());
                return obj("ok", true);
            }

            // -- groups --
            case "POST /v1/groups": {
                List<Integer> members = new ArrayList<>();
                if (b.has("memberIds")) b.getAsJsonArray("memberIds").forEach(e -> members.add(e.getAsInt()));
                if (!me.friends.containsAll(members)) throw fail(400, "只能邀请好友入群");
                Conv c = newConv("group", me.id);
                c.name = text(b, "name").isEmpty() ? "群聊" : text(b, "name");
                c.roles.put(me.id, "owner");
                members.forEach(u -> c.roles.putIfAbsent(u, "member"));
                system(c, obj("kind", "group_created", "name", c.name).toString());
                inbox(c.roles.keySet());
                return obj("conversationId", c.id, "name", c.name);
            }
            case "GET /v1/groups/{}": {
                Conv c = myGroup(id, me);
                List<String> rank = List.of("owner", "admin", "member");
                return obj("group", obj("name", c.name, "notice", c.notice, "avatarUrl", blankToNull(c.avatarUrl),
                                "ownerUserId", c.owner, "dissolvedAt", c.dissolvedAt, "muteAll", c.muteAll),
                        "myRole", c.roles.get(me.id),
                        "members", c.roles.entrySet().stream().sorted(Comparator.comparing(e -> rank.indexOf(e.getValue())))
                                .map(e -> obj("userId", e.getKey(), "nickname", user(e.getKey()).nickname,
                                        "avatarUrl", blankToNull(user(e.getKey()).avatarUrl), "role", e.getValue()))
                                .collect(Collectors.toList()));
            }
            case "PATCH /v1/groups/{}": {
                Conv c = adminGroup(id, me);
                if (b.has("name")) {
                    if (text(b, "name").isEmpty()) throw fail(400, "群名称不能为空");
                    c.name = text(b, "name");
                }
                if (b.has("notice")) c.notice = Objects.toString(str(b, "notice"), "");
                if (b.has("avatarUrl")) c.avatarUrl = text(b, "avatarUrl");
                if (b.has("muteAll")) c.muteAll = b.get("muteAll").getAsBoolean();
                inbox(c.roles.keySet());
                return obj("ok", true);
            }
            case "POST /v1/groups/{}/members": {
                Conv c = adminGroup(id, me);
                if (b.has("userIds")) b.getAsJsonArray("userIds").forEach(e -> addMember(c, e.getAsInt()));
                return obj("ok", true);
            }
            case "POST /v1/groups/{}/invite-request": {
                Conv c = liveGroup(id, me);
                int invitee = user(need(b, "inviteeUserId")).id;
                if (c.roles.containsKey(invitee)) throw fail(400, "对方已在群中");
                if (d.invites.values().stream().anyMatch(r -> r.cid == c.id && r.to == invitee && r.status.equals("pending"))) {
                    throw fail(400, "已有待审核的邀请");
                }
                Req r = new Req();
                r.id = newId(); r.cid = c.id; r.from = me.id; r.to = invitee;
                d.invites.put(r.id, r);
                inbox(c.admins());
                return obj("id", r.id);
            }
            case "GET /v1/groups/invite-requests/incoming":
                return obj("items", d.invites.values().stream().filter(r -> r.status.equals("pending")
                                && d.convs.get(r.cid).dissolvedAt == null && d.convs.get(r.cid).isAdmin(me.id))
                        .map(r -> obj("id", r.id, "groupName", d.convs.get(r.cid).name,
                                "inviterNickname", user(r.from).nickname, "inviteeNickname", user(r.to).nickname))
                        .collect(Collectors.toList()));
            case "POST /v1/groups/invite-requests/{}/accept":
            case "POST /v1/groups/invite-requests/{}/reject": {
                Req r = d.invites.get(id);
                if (r == null) throw fail(404, "邀请不存在");
                Conv c = adminGroup(r.cid, me);
                if (!r.status.equals("pending")) throw fail(400, "该邀请已处理");
                r.status = key.endsWith("accept") ? "accepted" : "rejected";
                if (r.status.equals("accepted")) addMember(c, r.to);
                inbox(c.admins());
                return obj("ok", true);
            }
            case "POST /v1/groups/{}/kick": {
                Conv c = adminGroup(id, me);
                int target = need(b, "userId");
                if (!c.roles.containsKey(target)) throw fail(400, "对方不在群中");
                if (target == c.owner || target == me.id || (c.owner != me.id && c.isAdmin(target))) {
                    throw fail(403, "无权移除该成员");
                }
                c.roles.remove(target);
                system(c, nameOf(target) + " 被移出群聊");
                inbox(List.of(target));
                return obj("ok", true);
            }
            case "POST /v1/groups/{}/mute-member": {
                Conv c = adminGroup(id, me);
                int target = need(b, "userId");
                if (!c.roles.containsKey(target)) throw fail(400, "对方不在群中");
                Long until = num(b, "until");
                if (until == null || until <= 0) c.muteUntil.remove(target); else c.muteUntil.put(target, until);
                return obj("ok", true);
            }
            case "POST /v1/groups/{}/transfer-owner": {
                Conv c = ownerGroup(id, me);
                int target = need(b, "newOwnerUserId");
                if (!c.roles.containsKey(target) || target == me.id) throw fail(400, "新群主必须是其他群成员");
                c.roles.put(me.id, "member");
                c.roles.put(target, "owner");
                c.owner = target;
                system(c, obj("kind", "owner_transferred", "fromUserId", me.id, "toUserId", target).toString());
                return obj("ok", true);
            }
            case "POST /v1/groups/{}/dissolve": {
                Conv c = ownerGroup(id, me);
                system(c, "群主已解散该群聊");
                c.dissolvedAt = now();
                inbox(c.roles.keySet());
                return obj("ok", true, "dissolvedAt", c.dissolvedAt);
            }
            case "POST /v1/groups/{}/leave": {
                Conv c = myGroup(id, me);
                if (c.dissolvedAt == null && c.owner == me.id) throw fail(403, "群主请先转让群主或解散群聊");
                c.roles.remove(me.id);
                if (c.dissolvedAt == null) system(c, nameOf(me.id) + " 退出了群聊");
                inbox(List.of(me.id));
                return obj("ok", true);
            }
            case "POST /v1/groups/{}/clear": {
                Conv c = ownerGroup(id, me);
                for (Msg m : c.msgs) {
                    d.msgs.remove(m.id);
                    pushDeleted(c, m);
                }
                c.msgs.clear();
                inbox(c.roles.keySet());
                return obj("ok", true);
            }

            // -- red packets, wallet --
            case "POST /v1/red-packets/send": return sendPacket(b, me);
            case "GET /v1/red-packets/{}": {
                Packet p = d.packets.get(id);
                if (p == null) throw fail(404, "红包不存在");
                conv(p.cid, me);
                Integer mine = p.claims.get(me.id);
                return obj("packetId", p.id, "greeting", p.greeting, "mode", p.mode, "count", p.count, "totalCents", p.total,
                        "perPersonCents", p.per > 0 ? p.per : null, "senderId", p.sender, "claimedCount", p.claims.size(),
                        "myClaimCents", mine == null ? JsonNull.INSTANCE : mine);
            }
            case "POST /v1/red-packets/{}/open": {
                Packet p = d.packets.get(id);
                if (p == null) throw fail(404, "红包不存在");
                conv(p.cid, me);
                if (p.mode.equals("direct") && p.sender == me.id) throw fail(403, "只有对方可以领取这个红包");
                Integer mine = p.claims.get(me.id);
                if (mine != null) return obj("amountCents", mine, "alreadyClaimed", true);
                if (p.shares.isEmpty()) throw fail(409, "红包已被领完");
                int amount = p.shares.pop();
                p.claims.put(me.id, amount);
                ledger(me.id, amount, "red_packet_claimed", p.greeting);
                return obj("amountCents", amount, "alreadyClaimed", false);
            }
            case "GET /v1/wallet": {
                List<JsonObject> l = d.ledger.getOrDefault(me.id, List.of());
                return obj("balanceCents", l.stream().mapToLong(e -> e.get("amountCents").getAsLong()).sum(), "ledger", l);
            }
            case "POST /v1/wallet/recharge": throw fail(402, "支付服务暂不可用，充值未完成");

            // -- uploads, moments --
            case "POST /v1/uploads": return upload(raw, ct);
            case "GET /v1/moments":
                return obj("items", d.moments.stream().filter(m -> {
                    int uid = m.get("userId").getAsInt();
                    return uid == me.id || me.friends.contains(uid);
                }).map(this::momentJson).collect(Collectors.toList()));
            case "POST /v1/moments": {
                JsonArray media = new JsonArray();
                if (b.has("media") && b.get("media").isJsonArray()) for (JsonElement e : b.getAsJsonArray("media")) {
                    String type = text(e.getAsJsonObject(), "type"), url = text(e.getAsJsonObject(), "url");
                    if (!Set.of("image", "video").contains(type) || url.isEmpty()) throw fail(400, "媒体格式无效");
                    media.add(obj("type", type, "url", url));
                }
                if (text(b, "text").isEmpty() && media.isEmpty()) throw fail(400, "内容不能为空");
                JsonObject m = obj("id", newId(), "userId", me.id, "text", text(b, "text"), "media", media, "createdAt", now());
                d.moments.add(0, m);
                return obj("moment", momentJson(m));
            }
            default: throw fail(404, "接口不存在: " + key);
        }
    }

    private JsonObject momentJson(JsonObject m) {
        User u = user(m.get("userId").getAsInt());
        JsonObject o = m.deepCopy();
        o.addProperty("nickname", u.nickname);
        if (!u.avatarUrl.isBlank()) o.addProperty("avatarUrl", u.avatarUrl);
        return o;
    }

    private JsonObject sendPacket(JsonObject b, User me) {
        Conv c = conv(need(b, "conversationId"), me);
        String cm = blankToNull(str(b, "clientMsgId"));
        for (Packet p : d.packets.values()) {
            if (cm != null && cm.equals(p.msg.clientMsgId) && p.sender == me.id) return obj("message", msgJson(p.msg), "packetId", p.id);
        }
        checkCanSend(c, me);
        Packet p = new Packet();
        p.mode = text(b, "mode"); p.count = need(b, "count"); p.total = need(b, "totalCents");
        p.per = p.mode.equals("group_equal") ? need(b, "perPersonCents") : 0;
        p.greeting = text(b, "greeting").isEmpty() ? "恭喜发财，大吉大利" : text(b, "greeting");
        if (c.kind.equals("direct") ? !p.mode.equals("direct") : !Set.of("group_lucky", "group_equal").contains(p.mode)) {
            throw fail(400, "红包类型与会话不符");
        }
        if (p.count < 1 || p.count > 100 || (p.mode.equals("direct") && p.count != 1)) throw fail(400, "红包个数需在 1~100 之间");
        if (p.total <= 0) throw fail(400, "金额必须大于 0");
        if (p.mode.equals("group_equal") && (p.per <= 0 || (long) p.per * p.count != p.total)) throw fail(400, "单个金额与总金额不符");
        if (p.total < p.count) throw fail(400, "每个红包至少 0.01 元");
        int left = p.total;
        for (int n = p.count; n > 1; n--) { // lucky: random split, at least 1 cent each (equal: per each)
            int a = p.per > 0 ? p.per : 1 + RND.nextInt(Math.max(1, Math.min(left - (n - 1), 2 * left / n)));
            p.shares.add(a);
            left -= a;
        }
        p.shares.add(left);
        p.id = newId(); p.cid = c.id; p.sender = me.id;
        p.msg = addMsg(c, me.id, "red_packet", obj("packetId", p.id, "greeting", p.greeting).toString());
        p.msg.clientMsgId = cm;
        d.packets.put(p.id, p);
        ledger(me.id, -p.total, "red_packet_sent", p.greeting);
        announce(c, p.msg);
        return obj("message", msgJson(p.msg), "packetId", p.id);
    }

    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\""), MIME = Pattern.compile("(?i)content-type:\\s*(\\S+)");

    private JsonObject upload(byte[] raw, String ct) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!bm.find()) throw fail(400, "需要 multipart/form-data");
        String all = new String(raw, StandardCharsets.ISO_8859_1); // byte-preserving
        for (String part : all.split(Pattern.quote("--" + bm.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || !part.substring(0, h).contains("name=\"file\"")) continue;
            String head = part.substring(0, h);
            byte[] bytes = part.substring(h + 4, Math.max(h + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
            Matcher fm = FILENAME.matcher(head), mm = MIME.matcher(head);
            String name = fm.find() ? new String(fm.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : "file";
            String mime = mm.find() ? mm.group(1) : "application/octet-stream";
            long max = mime.startsWith("image/") ? IMAGE_MAX : mime.startsWith("video/") ? VIDEO_MAX : FILE_MAX;
            if (bytes.length > max) throw fail(413, "文件过大，最大 " + (max >> 20) + " MB");
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')).replaceAll("[^.\\w]", "") : "";
            String key = newId() + "-" + token().substring(0, 8) + ext;
            d.files.put(key, new Upload(mime, bytes));
            return obj("mediaUrl", "/v1/media/" + key, "size", bytes.length, "mime", mime, "fileName", name);
        }
        throw fail(400, "缺少文件字段 file");
    }

    private void serveMedia(HttpExchange ex, String key) throws IOException {
        Upload u;
        synchronized (this) { u = d.files.get(key); }
        if (u == null) throw fail(404, "文件不存在");
        ex.getResponseHeaders().set("Content-Type", u.mime());
        ex.sendResponseHeaders(200, u.bytes().length == 0 ? -1 : u.bytes().length);
        ex.getResponseBody().write(u.bytes());
    }
}
