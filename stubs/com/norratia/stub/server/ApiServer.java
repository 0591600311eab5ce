/*
 * Stand-in for the Norratia API server, which cannot be had: a small in-memory server on the JDK's
 * HttpServer that does the real work behind every call the SDK makes (accounts and sessions,
 * uploads and feeds, likes, views, comments, follows, notifications, device configuration,
 * shares and the SDK's events), and plainly answers the sign-in services' OAuth authorize and
 * token endpoints.
 * Run: java -cp <classes>:<gson jar> com.norratia.stub.server.ApiServer [port]   (0 = any free port)
 */
package com.norratia.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public final class ApiServer {
    // Status codes of the answers' envelope; the SDK's StatusModel names OK, 1001 and 1002.
    public static final int OK = 0, INVALID_CREDENTIALS = 1001, INVALID_TOKEN = 1002, USERNAME_TAKEN = 1003,
            USERNAME_INVALID = 1004, EMAIL_TAKEN = 1005, EMAIL_INVALID = 1006, PASSWORD_INVALID = 1007,
            NOT_FOUND = 1008, NOT_ALLOWED = 1009, BAD_REQUEST = 1010;
    static final int PAGE_SIZE = 20;
    static final String[] COLORS = {"#E74C3C", "#3498DB", "#2ECC71", "#9B59B6", "#F39C12", "#1ABC9C"};
    static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{5,15}");
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final JsonElement SENT = new JsonPrimitive("sent");

    static final class User {
        String id, username, password, email, tagline, color;
        final Set<String> followers = new LinkedHashSet<String>(), following = new LinkedHashSet<String>();
    }

    static final class Video {
        String id, game, ownerId, deviceId, title;
        long uploaded;
        double duration;
        boolean priv, voice, featured;
        byte[] file, voiceFile;
        int views;
        JsonElement metadata;
        final Set<String> likers = new LinkedHashSet<String>();
        final JsonArray shares = new JsonArray();
    }

    static final class Comment {
        String id, videoId, userId, text;
        long added;
    }

    static final class Notice {
        String id, userId, actorId, videoId, text;
        long time;
        boolean read;
        /** The users a follow notice gathers, newest first. */
        final List<String> actorIds = new ArrayList<String>();
    }

    /** One request, read in full. */
    static final class Call {
        String method, path, base, token, key, device;
        String[] seg;
        Map<String, String> query = new HashMap<String, String>();
        byte[] body;
        User me;

        String q(String name) {
            return query.get(name);
        }

        String seg(int i) {
            return i < seg.length ? seg[i] : null;
        }

        boolean is(String m, int length) {
            return method.equals(m) && seg.length == length;
        }

        JsonElement json() throws IOException {
            JsonElement e = body.length == 0 ? null : JsonParser.parseString(new String(body, "UTF-8"));
            return e == null ? new JsonObject() : e;
        }

        JsonObject obj() throws IOException {
            return json().getAsJsonObject();
        }
    }

    static final class Fail extends RuntimeException {
        final int http, code;

        Fail(int http, int code, String reason) {
            super(reason);
            this.http = http;
            this.code = code;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, Video> videos = new LinkedHashMap<String, Video>();
    private final Map<String, Comment> comments = new LinkedHashMap<String, Comment>();
    private final List<Notice> notices = new ArrayList<Notice>();
    private final Map<String, Boolean> voiceByDevice = new HashMap<String, Boolean>();
    private final Map<String, Integer> eventCounts = new LinkedHashMap<String, Integer>();
    private final Map<String, String> oauthCodes = new HashMap<String, String>();
    private final Map<String, String> refreshTokens = new HashMap<String, String>();
    /** Who signed in on the login page, by code and then by refresh token. */
    private final Map<String, String> oauthNames = new HashMap<String, String>();
    private final Gson gson = new Gson();
    private HttpServer server;
    private int nextId = 1;

    public static void main(String[] args) throws IOException {
        ApiServer api = new ApiServer();
        api.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Norratia API stand-in listening on http://127.0.0.1:" + api.getPort());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL of the address the server is bound to. */
    public String getUrl() {
        String host = server.getAddress().getAddress().getHostAddress();
        return "http://" + (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Call c = read(ex);
            JsonElement out;
            synchronized (this) {
                out = route(c, ex);
            }
            if (out != SENT) {
                reply(ex, 200, OK, "OK", out);
            }
        } catch (Fail f) {
            reply(ex, f.http, f.code, f.getMessage(), null);
        } catch (RuntimeException e) {
            reply(ex, 400, BAD_REQUEST, "Bad request: " + e, null);
        } finally {
            ex.close();
        }
    }

    private Call read(HttpExchange ex) throws IOException {
        Call c = new Call();
        c.method = ex.getRequestMethod();
        c.path = ex.getRequestURI().getRawPath();
        List<String> parts = new ArrayList<String>();
        for (String s : c.path.split("/")) {
            if (!s.isEmpty()) {
                parts.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
            }
        }
        c.seg = parts.toArray(new String[0]);
        readForm(ex.getRequestURI().getRawQuery(), c.query);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        c.body = body.toByteArray();
        c.base = "http://" + ex.getRequestHeaders().getFirst("Host");
        c.token = ex.getRequestHeaders().getFirst("X-Auth-Token");
        c.key = ex.getRequestHeaders().getFirst("X-Sdk-Key");
        c.device = ex.getRequestHeaders().getFirst("X-Device-Id");
        return c;
    }

    static void readForm(String raw, Map<String, String> into) throws IOException {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private void reply(HttpExchange ex, int http, int code, String reason, JsonElement response) throws IOException {
        JsonObject status = new JsonObject();
        status.addProperty("status_code", code);
        status.addProperty("status_reason", reason);
        JsonObject envelope = new JsonObject();
        envelope.add("status", status);
        envelope.add("response", response);
        send(ex, http, "application/json; charset=UTF-8", gson.toJson(envelope).getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int http, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(http, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    static Fail fail(int http, int code, String reason) {
        return new Fail(http, code, reason);
    }

    private JsonElement route(Call c, HttpExchange ex) throws IOException {
        String area = c.seg(0) != null ? c.seg(0) : "";
        if (area.equals("oauth")) {
            return oauth(c, ex);
        }
        if (area.equals("password") && "reset".equals(c.seg(1))) {
            // The page the sign-in screen's "forgot password" link opens: a plain page.
            send(ex, 200, "text/html; charset=UTF-8", "<html><body><h1>Reset your password</h1></body></html>".getBytes("UTF-8"));
            return SENT;
        }
        if (area.equals("device") && "config".equals(c.seg(1))) {
            return deviceConfig(c);
        }
        if (area.equals("events") && c.seg.length == 1) {
            return events(c);
        }
        if (c.token != null) {
            c.me = users.get(sessions.get(c.token));
            boolean signingIn = area.equals("account") && c.seg.length == 2
                    && (c.seg(1).equals("signin") || c.seg(1).equals("create") || c.seg(1).equals("check"));
            if (c.me == null && !signingIn) {
                throw fail(403, INVALID_TOKEN, "Invalid user token");
            }
        }
        if (area.equals("account") && c.seg.length == 2) {
            return account(c, c.seg(1));
        }
        if (area.equals("users") && c.seg.length >= 2) {
            return users(c);
        }
        if (area.equals("videos")) {
            return c.seg.length == 1 ? videos(c) : video(c, ex);
        }
        if (area.equals("comments") && c.is("DELETE", 2)) {
            Comment comment = comments.get(c.seg(1));
            User me = signedIn(c);
            if (comment == null) {
                throw fail(404, NOT_FOUND, "No such comment");
            }
            Video v = videos.get(comment.videoId);
            if (!me.id.equals(comment.userId) && (v == null || !me.id.equals(v.ownerId))) {
                throw fail(403, NOT_ALLOWED, "Only its author or the video's owner can delete a comment");
            }
            comments.remove(comment.id);
            return JsonNull.INSTANCE;
        }
        if (area.equals("notifications")) {
            return notifications(c);
        }
        throw fail(404, NOT_FOUND, "No such call: " + c.method + " " + c.path);
    }

    // ---------------------------------------------------------------- accounts

    private JsonElement account(Call c, String what) throws IOException {
        if (c.method.equals("POST") && what.equals("signin")) {
            JsonObject j = c.obj();
            String name = str(j, "username");
            User u = find(name, false);
            if (u == null) {
                u = find(name, true);
            }
            if (u == null || !u.password.equals(str(j, "password"))) {
                throw fail(403, INVALID_CREDENTIALS, "Invalid username or password");
            }
            JsonObject r = new JsonObject();
            r.add("user", userJson(u, u));
            r.addProperty("auth_token", newSession(u));
            boolean unclaimed = false;
            for (Video v : videos.values()) {
                unclaimed |= v.ownerId == null && v.deviceId != null && v.deviceId.equals(c.device);
            }
            r.addProperty("has_unclaimed_videos", unclaimed);
            return r;
        }
        if (c.method.equals("POST") && what.equals("create")) {
            JsonObject j = c.obj();
            check("USERNAME", str(j, "username"), null);
            check("EMAIL", str(j, "email"), null);
            check("PASSWORD", str(j, "password"), null);
            User u = new User();
            u.id = "u" + nextId++;
            u.username = str(j, "username");
            u.email = str(j, "email");
            u.password = str(j, "password");
            u.color = COLORS[(u.username.hashCode() & 0x7fffffff) % COLORS.length];
            users.put(u.id, u);
            JsonObject r = new JsonObject();
            r.add("user", userJson(u, u));
            r.addProperty("auth_token", newSession(u));
            return r;
        }
        if (c.method.equals("POST") && what.equals("check")) {
            JsonObject j = c.obj();
            check(str(j, "field"), str(j, "value"), c.me);
            return JsonNull.INSTANCE;
        }
        if (c.method.equals("GET") && what.equals("videos")) {
            // Signed out, the account's videos are those this device uploaded signed out.
            List<Video> list = new ArrayList<Video>();
            for (Video v : videos.values()) {
                if (v.file != null && (c.me != null ? c.me.id.equals(v.ownerId)
                        : v.ownerId == null && String.valueOf(v.deviceId).equals(String.valueOf(c.device)))) {
                    list.add(v);
                }
            }
            return feed(c, list);
        }
        User me = signedIn(c);
        if (c.method.equals("GET") && what.equals("session")) {
            return userJson(me, me);
        }
        if (c.method.equals("POST") && what.equals("logout")) {
            sessions.remove(c.token);
            return JsonNull.INSTANCE;
        }
        if (c.method.equals("POST") && what.equals("email")) {
            JsonObject j = c.obj();
            if (!me.email.equalsIgnoreCase(str(j, "old_value"))) {
                throw fail(403, INVALID_CREDENTIALS, "The current e-mail address does not match");
            }
            check("EMAIL", str(j, "new_value"), me);
            me.email = str(j, "new_value");
            return userJson(me, me);
        }
        if (c.method.equals("POST") && what.equals("password")) {
            JsonObject j = c.obj();
            if (!me.password.equals(str(j, "old_value"))) {
                throw fail(403, INVALID_CREDENTIALS, "The current password is wrong");
            }
            check("PASSWORD", str(j, "new_value"), me);
            me.password = str(j, "new_value");
            return userJson(me, me);
        }
        if (c.method.equals("POST") && what.equals("tagline")) {
            me.tagline = str(c.obj(), "value");
            return userJson(me, me);
        }
        if (c.method.equals("GET") && what.equals("badge")) {
            int count = 0;
            for (Notice n : notices) {
                count += n.userId.equals(me.id) && !n.read ? 1 : 0;
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", count);
            return r;
        }
        throw fail(404, NOT_FOUND, "No such call: " + c.method + " " + c.path);
    }

    /** Throws the failure that makes the value unfit for the field; self may keep its own value. */
    private void check(String field, String value, User self) {
        if ("USERNAME".equals(field)) {
            if (value == null || !USERNAME.matcher(value).matches()) {
                throw fail(400, USERNAME_INVALID, "A username has 5 to 15 letters, digits or underscores");
            }
            User other = find(value, false);
            if (other != null && other != self) {
                throw fail(409, USERNAME_TAKEN, "That username is taken");
            }
        } else if ("EMAIL".equals(field)) {
            if (value == null || !EMAIL.matcher(value).matches()) {
                throw fail(400, EMAIL_INVALID, "That is not an e-mail address");
            }
            User other = find(value, true);
            if (other != null && other != self) {
                throw fail(409, EMAIL_TAKEN, "That e-mail address is already used");
            }
        } else if ("PASSWORD".equals(field)) {
            if (value == null || value.length() < 6 || value.length() > 30) {
                throw fail(400, PASSWORD_INVALID, "A password has 6 to 30 characters");
            }
        } else {
            throw fail(400, BAD_REQUEST, "Unknown field " + field);
        }
    }

    private User find(String value, boolean byEmail) {
        for (User u : users.values()) {
            if ((byEmail ? u.email : u.username).equalsIgnoreCase(value)) {
                return u;
            }
        }
        return null;
    }

    private String newSession(User u) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, u.id);
        return token;
    }

    private static User signedIn(Call c) {
        if (c.me == null) {
            throw fail(403, INVALID_TOKEN, "Sign in first");
        }
        return c.me;
    }

    // ---------------------------------------------------------------- users and follows

    private JsonElement users(Call c) {
        User u = users.get(c.seg(1));
        if (u == null) {
            u = find(c.seg(1), false);
        }
        if (u == null) {
            throw fail(404, NOT_FOUND, "No such user");
        }
        String what = c.seg(2);
        if (c.is("GET", 2)) {
            return userJson(u, c.me);
        }
        if ("follow".equals(what) && c.seg.length == 3 && (c.method.equals("POST") || c.method.equals("DELETE"))) {
            User me = signedIn(c);
            if (me == u) {
                throw fail(403, NOT_ALLOWED, "You cannot follow yourself");
            }
            if (c.method.equals("DELETE")) {
                me.following.remove(u.id);
                u.followers.remove(me.id);
            } else if (me.following.add(u.id)) {
                u.followers.add(me.id);
                notify(u, me, null, " started following you");
            }
            return userJson(u, me);
        }
        if (("followers".equals(what) || "following".equals(what)) && c.is("GET", 3)) {
            List<JsonElement> list = new ArrayList<JsonElement>();
            for (String id : "followers".equals(what) ? u.followers : u.following) {
                list.add(userJson(users.get(id), c.me));
            }
            JsonObject r = page(c, list, "user_list");
            r.addProperty("registered_user_count", list.size());
            r.addProperty("unregistered_user_count", 0);
            return r;
        }
        if ("videos".equals(what) && c.is("GET", 3)) {
            List<Video> list = new ArrayList<Video>();
            for (Video v : videos.values()) {
                if (v.file != null && u.id.equals(v.ownerId) && (!v.priv || u == c.me)) {
                    list.add(v);
                }
            }
            return feed(c, list);
        }
        throw fail(404, NOT_FOUND, "No such call: " + c.method + " " + c.path);
    }

    private JsonObject userJson(User u, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        if (u == viewer) {
            o.addProperty("email", u.email);
        }
        o.addProperty("tagline", u.tagline);
        o.addProperty("profile_color", u.color);
        o.addProperty("followers_count", u.followers.size());
        o.addProperty("following_count", u.following.size());
        o.addProperty("is_user_following", viewer != null && u.followers.contains(viewer.id));
        o.addProperty("is_follow_for_follow", viewer != null && u.following.contains(viewer.id));
        return o;
    }

    // ---------------------------------------------------------------- videos

    private JsonElement videos(Call c) throws IOException {
        if (c.method.equals("GET")) {
            List<Video> list = new ArrayList<Video>();
            for (Video v : videos.values()) {
                if (v.file != null && !v.priv && String.valueOf(v.game).equals(String.valueOf(c.key))) {
                    list.add(v);
                }
            }
            return feed(c, list);
        }
        if (c.method.equals("POST")) {
            JsonObject j = c.obj();
            Video v = new Video();
            v.id = "v" + nextId++;
            v.game = c.key;
            v.ownerId = c.me != null ? c.me.id : null;
            v.deviceId = c.device;
            v.title = str(j, "user_title");
            v.voice = j.has("voice_enabled") && j.get("voice_enabled").getAsBoolean();
            v.metadata = j.get("metadata");
            v.uploaded = System.currentTimeMillis();
            // The shares asked for with the upload are made at once, as a reshare makes them.
            share(v, j.has("shares") && j.get("shares").isJsonArray() ? j.getAsJsonArray("shares") : new JsonArray());
            videos.put(v.id, v);
            return videoJson(v, c);
        }
        throw fail(404, NOT_FOUND, "No such call: " + c.method + " " + c.path);
    }

    private JsonElement video(Call c, HttpExchange ex) throws IOException {
        Video v = videos.get(c.seg(1));
        // A video uploaded signed out belongs to the device that uploaded it.
        boolean owner = v != null && (v.ownerId != null ? c.me != null && v.ownerId.equals(c.me.id)
                : String.valueOf(v.deviceId).equals(String.valueOf(c.device)));
        if (v == null || (v.priv && !owner)) {
            throw fail(404, NOT_FOUND, "No such video");
        }
        String what = c.seg.length == 3 ? c.seg(2) : c.seg.length == 2 ? "" : null;
        String m = c.method;
        if ("".equals(what) && m.equals("GET")) {
            return videoJson(v, c);
        }
        if (("".equals(what) && m.equals("DELETE")) || ("private".equals(what) || "public".equals(what)) && m.equals("POST")
                || ("file".equals(what) || "voice".equals(what)) && m.equals("PUT")) {
            if (!owner) {
                throw fail(403, NOT_ALLOWED, "Only the video's owner can do this");
            }
            if ("".equals(what)) {
                videos.remove(v.id);
                for (Iterator<Comment> i = comments.values().iterator(); i.hasNext(); ) {
                    if (i.next().videoId.equals(v.id)) {
                        i.remove();
                    }
                }
                for (Iterator<Notice> i = notices.iterator(); i.hasNext(); ) {
                    if (v.id.equals(i.next().videoId)) {
                        i.remove();
                    }
                }
                return JsonNull.INSTANCE;
            } else if ("file".equals(what)) {
                v.file = c.body;
                v.duration = mp4Duration(c.body);
                v.uploaded = System.currentTimeMillis();
            } else if ("voice".equals(what)) {
                v.voiceFile = c.body;
            } else {
                v.priv = "private".equals(what);
            }
            return videoJson(v, c);
        }
        if (("file".equals(what) || "voice".equals(what)) && m.equals("GET")) {
            byte[] data = "file".equals(what) ? v.file : v.voiceFile;
            if (data == null) {
                throw fail(404, NOT_FOUND, "Nothing uploaded yet");
            }
            send(ex, 200, "file".equals(what) ? "video/mp4" : "audio/mp4", data);
            return SENT;
        }
        if ("like".equals(what) && (m.equals("POST") || m.equals("DELETE"))) {
            User me = signedIn(c);
            if (m.equals("DELETE")) {
                v.likers.remove(me.id);
            } else if (v.likers.add(me.id)) {
                notify(users.get(v.ownerId), me, v, " liked your video");
            }
            return videoJson(v, c);
        }
        if ("view".equals(what) && m.equals("POST")) {
            v.views++;
            return videoJson(v, c);
        }
        if ("feature".equals(what) && m.equals("POST")) {
            v.featured = true;
            return videoJson(v, c);
        }
        if ("comments".equals(what) && m.equals("GET")) {
            List<JsonElement> list = new ArrayList<JsonElement>();
            for (Comment comment : comments.values()) {
                if (comment.videoId.equals(v.id)) {
                    list.add(0, commentJson(comment));
                }
            }
            JsonObject r = page(c, list, "comment_list");
            r.addProperty("total", list.size());
            return r;
        }
        if ("comments".equals(what) && m.equals("POST")) {
            User me = signedIn(c);
            String text = str(c.obj(), "text");
            if (text == null || text.trim().isEmpty()) {
                throw fail(400, BAD_REQUEST, "A comment needs text");
            }
            Comment comment = new Comment();
            comment.id = "c" + nextId++;
            comment.videoId = v.id;
            comment.userId = me.id;
            comment.text = text;
            comment.added = System.currentTimeMillis();
            comments.put(comment.id, comment);
            notify(users.get(v.ownerId), me, v, " commented on your video");
            return commentJson(comment);
        }
        if ("share".equals(what) && m.equals("POST")) {
            share(v, c.json().getAsJsonArray());
            return videoJson(v, c);
        }
        throw fail(404, NOT_FOUND, "No such call: " + c.method + " " + c.path);
    }

    /** Records the shares of a video; the networks the server posts to need an access token. */
    private static void share(Video v, JsonArray shares) {
        for (JsonElement e : shares) {
            String source = str(e.getAsJsonObject(), "source");
            if (source == null) {
                throw fail(400, BAD_REQUEST, "A share names its network");
            }
            boolean needsToken = source.equals("FACEBOOK") || source.equals("NICO_NICO") || source.equals("YOUTUBE");
            if (needsToken && str(e.getAsJsonObject(), "access_token") == null) {
                throw fail(403, NOT_ALLOWED, "No access token to share to " + source);
            }
        }
        for (JsonElement e : shares) {
            JsonObject share = new JsonObject();
            for (String name : new String[] {"source", "title", "description"}) {
                share.add(name, e.getAsJsonObject().get(name));
            }
            share.addProperty("shared_at", System.currentTimeMillis());
            v.shares.add(share);
        }
    }

    /** One page of the videos in the order the query's sort asks for, with their total. */
    private JsonObject feed(Call c, List<Video> list) {
        final String sort = c.q("sort") != null ? c.q("sort") : "RECENT";
        if (sort.equals("FEATURED")) {
            for (Iterator<Video> i = list.iterator(); i.hasNext(); ) {
                if (!i.next().featured) {
                    i.remove();
                }
            }
        }
        final long now = System.currentTimeMillis();
        // Newest first where the upload times are equal: the sort below keeps this order.
        Collections.reverse(list);
        Collections.sort(list, new Comparator<Video>() {
            public int compare(Video a, Video b) {
                int order = 0;
                if (sort.equals("MOST_VIEWED")) {
                    order = Integer.compare(b.views, a.views);
                } else if (sort.equals("TRENDING")) {
                    order = Double.compare(trend(b, now), trend(a, now));
                }
                return order != 0 ? order : Long.compare(b.uploaded, a.uploaded);
            }
        });
        List<JsonElement> items = new ArrayList<JsonElement>();
        for (Video v : list) {
            items.add(videoJson(v, c));
        }
        JsonObject r = page(c, items, "video_list");
        r.addProperty("total", items.size());
        return r;
    }

    /** Activity (likes, comments, views) weighed down by age in hours. */
    private double trend(Video v, long now) {
        return (2.0 * v.likers.size() + 3.0 * commentCount(v) + v.views) / Math.pow((now - v.uploaded) / 3600000.0 + 2, 1.5);
    }

    private int commentCount(Video v) {
        int count = 0;
        for (Comment comment : comments.values()) {
            count += comment.videoId.equals(v.id) ? 1 : 0;
        }
        return count;
    }

    private JsonObject videoJson(Video v, Call c) {
        JsonObject o = new JsonObject();
        o.addProperty("video_id", v.id);
        o.addProperty("title", v.title);
        if (v.ownerId != null) {
            o.add("user", userJson(users.get(v.ownerId), c.me));
        }
        o.addProperty("upload_time", v.uploaded);
        o.addProperty("duration", v.duration);
        o.addProperty("user_private", v.priv);
        o.addProperty("voice_overlay", v.voice && v.voiceFile != null);
        o.addProperty("featured", v.featured);
        o.addProperty("view_count", v.views);
        o.addProperty("comment_count", commentCount(v));
        o.addProperty("like_count", v.likers.size());
        o.addProperty("is_user_liking", c.me != null && v.likers.contains(c.me.id));
        if (v.file != null) {
            o.addProperty("video_url", c.base + "/videos/" + v.id + "/file");
        }
        if (v.voiceFile != null) {
            o.addProperty("voice_url", c.base + "/videos/" + v.id + "/voice");
        }
        // The stand-in renders no thumbnails, so the object stays empty.
        o.add("thumbnails", new JsonObject());
        o.add("shares", v.shares);
        return o;
    }

    private JsonObject commentJson(Comment comment) {
        JsonObject o = new JsonObject();
        o.addProperty("id", comment.id);
        o.addProperty("video_id", comment.videoId);
        o.addProperty("user_id", comment.userId);
        o.addProperty("username", users.containsKey(comment.userId) ? users.get(comment.userId).username : null);
        o.addProperty("text", comment.text);
        o.addProperty("added_at", comment.added);
        return o;
    }

    /** The duration in seconds from an MP4 file's movie header, or 0 when it has none. */
    static double mp4Duration(byte[] b) {
        for (int i = 4; i + 24 <= b.length; i++) {
            if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') {
                boolean v1 = b[i + 4] == 1;
                if (v1 && i + 36 > b.length) {
                    return 0;
                }
                long scale = number(b, i + (v1 ? 24 : 16), 4), duration = number(b, i + (v1 ? 28 : 20), v1 ? 8 : 4);
                return scale > 0 ? (double) duration / scale : 0;
            }
        }
        return 0;
    }

    private static long number(byte[] b, int at, int length) {
        long r = 0;
        for (int k = 0; k < length; k++) {
            r = (r << 8) | (b[at + k] & 0xff);
        }
        return r;
    }

    // ---------------------------------------------------------------- notifications

    private void notify(User to, User actor, Video v, String what) {
        if (to == null || to == actor) {
            return;
        }
        // An unread follow notice gathers the later followers ("b and 2 others started following you").
        Notice n = null;
        for (Notice old : notices) {
            n = v == null && old.videoId == null && !old.read && old.userId.equals(to.id) ? old : n;
        }
        if (n == null) {
            n = new Notice();
            n.id = "n" + nextId++;
            n.userId = to.id;
        }
        notices.remove(n);
        n.actorIds.remove(actor.id);
        n.actorIds.add(0, actor.id);
        n.actorId = actor.id;
        n.videoId = v != null ? v.id : null;
        int others = n.actorIds.size() - 1;
        n.text = actor.username + (others > 0 ? " and " + others + (others > 1 ? " others" : " other") : "") + what;
        n.time = System.currentTimeMillis();
        notices.add(n);
    }

    private JsonElement notifications(Call c) {
        User me = signedIn(c);
        if (c.is("GET", 1)) {
            List<JsonElement> list = new ArrayList<JsonElement>();
            for (Notice n : notices) {
                if (n.userId.equals(me.id)) {
                    list.add(0, noticeJson(n, me));
                }
            }
            return page(c, list, "notifications_list");
        }
        Notice n = null;
        for (Notice each : notices) {
            n = each.id.equals(c.seg(1)) && each.userId.equals(me.id) ? each : n;
        }
        if (n == null) {
            throw fail(404, NOT_FOUND, "No such notification");
        }
        if (c.is("POST", 3) && "read".equals(c.seg(2))) {
            n.read = true;
            return noticeJson(n, me);
        }
        if (c.is("GET", 2)) {
            List<JsonElement> list = new ArrayList<JsonElement>();
            JsonObject inner;
            if (n.videoId != null) {
                list.add(videoJson(videos.get(n.videoId), c));
                inner = page(c, list, "video_list");
                inner.addProperty("total", list.size());
            } else {
                for (String id : n.actorIds) {
                    list.add(userJson(users.get(id), me));
                }
                inner = page(c, list, "user_list");
                inner.addProperty("registered_user_count", list.size());
            }
            JsonObject r = new JsonObject();
            r.addProperty("id", n.id);
            r.addProperty("header_text", n.text);
            r.add(n.videoId != null ? "video_list" : "user_list", inner);
            r.add("next_page", inner.get("next_page"));
            return r;
        }
        throw fail(404, NOT_FOUND, "No such call: " + c.method + " " + c.path);
    }

    private JsonObject noticeJson(Notice n, User me) {
        User actor = users.get(n.actorId);
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("timestamp", n.time);
        o.addProperty("text", n.text);
        o.addProperty("read", n.read);
        o.add("icon_user", userJson(actor, me));
        JsonObject bold = new JsonObject();
        bold.addProperty("start", 0);
        bold.addProperty("count", actor.username.length());
        JsonArray bolding = new JsonArray();
        bolding.add(bold);
        o.add("bolding_text_indexes", bolding);
        JsonObject action = new JsonObject();
        action.addProperty("action_type", n.videoId != null ? "VIDEO" : "USER");
        action.addProperty("user_id", n.actorId);
        action.addProperty("video_id", n.videoId);
        o.add("action", action);
        return o;
    }

    /** The page the query's page token (an offset) starts, under name, and the next page's token. */
    private static JsonObject page(Call c, List<JsonElement> all, String name) {
        int from = 0;
        try {
            from = Math.max(0, Integer.parseInt(c.q("page")));
        } catch (NumberFormatException e) {
            from = 0;
        }
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) {
            items.add(all.get(i));
        }
        JsonObject r = new JsonObject();
        r.add(name, items);
        r.addProperty("next_page", from + PAGE_SIZE < all.size() ? String.valueOf(from + PAGE_SIZE) : null);
        return r;
    }

    // ---------------------------------------------------------------- device configuration

    private JsonElement deviceConfig(Call c) throws IOException {
        JsonObject j = c.method.equals("PUT") ? c.obj() : null;
        String device = j != null ? str(j, "device") : c.q("device"), board = j != null ? str(j, "board") : c.q("board");
        if (j != null) {
            voiceByDevice.put(device + "/" + board, j.get("voice_overlay_supported").getAsBoolean());
        }
        Boolean voice = voiceByDevice.get(device + "/" + board);
        JsonObject r = new JsonObject();
        r.addProperty("device", device);
        r.addProperty("board", board);
        // A device nobody has configured is taken to support voice overlay.
        r.addProperty("voice_overlay_supported", voice == null || voice);
        return r;
    }

    // ---------------------------------------------------------------- events

    /** Counts each event the SDK sends (a screen shown, a replay played) by name; GET answers the counts. */
    private JsonElement events(Call c) throws IOException {
        if (c.method.equals("POST")) {
            String name = str(c.obj(), "event");
            if (name == null) {
                throw fail(400, BAD_REQUEST, "An event has a name");
            }
            eventCounts.put(name, eventCounts.containsKey(name) ? eventCounts.get(name) + 1 : 1);
            return JsonNull.INSTANCE;
        }
        if (c.method.equals("GET")) {
            return gson.toJsonTree(eventCounts);
        }
        throw fail(404, NOT_FOUND, "No such call: " + c.method + " " + c.path);
    }

    // ---------------------------------------------------------------- sign-in services (OAuth 2)

    /**
     * authorize approves at once and redirects with a one-time code; token exchanges that code, or
     * a refresh token, for an access token. The answer is form-encoded, or JSON when asked for.
     */
    private JsonElement oauth(Call c, HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>(c.query);
        readForm(new String(c.body, "UTF-8"), p);
        // No sign-in page is shown and no password is asked: the username parameter is recorded as
        // given, whereas a real provider authenticates the user before it issues a code.
        if ("authorize".equals(c.seg(1)) && p.get("redirect_uri") != null) {
            String code = UUID.randomUUID().toString();
            oauthCodes.put(code, String.valueOf(p.get("client_id")));
            // The name the player signs in with on the provider's page (its "username" field).
            oauthNames.put(code, p.get("username"));
            String to = p.get("redirect_uri") + (p.get("redirect_uri").contains("?") ? "&" : "?") + "code=" + code
                    + (p.get("state") != null ? "&state=" + URLEncoder.encode(p.get("state"), "UTF-8") : "");
            ex.getResponseHeaders().set("Location", to);
            send(ex, 302, "text/plain", new byte[0]);
            return SENT;
        }
        if (!"token".equals(c.seg(1))) {
            throw fail(404, NOT_FOUND, "No such call: " + c.method + " " + c.path);
        }
        String client = p.get("code") != null ? oauthCodes.remove(p.get("code"))
                : p.get("refresh_token") != null ? refreshTokens.get(p.get("refresh_token")) : null;
        boolean json = String.valueOf(ex.getRequestHeaders().getFirst("Accept")).contains("json");
        // Only the client id is compared. The redirect_uri is never matched against the one the
        // code was issued for, and codes never lapse, while an OAuth 2 provider enforces both.
        if (client == null || (p.get("client_id") != null && !client.equals(p.get("client_id")))) {
            send(ex, 400, json ? "application/json" : "text/plain", (json ? "{\"error\":\"invalid_grant\"}" : "error=invalid_grant").getBytes("UTF-8"));
            return SENT;
        }
        String refresh = p.get("refresh_token") != null ? p.get("refresh_token") : UUID.randomUUID().toString();
        refreshTokens.put(refresh, client);
        if (p.get("code") != null) {
            oauthNames.put(refresh, oauthNames.remove(p.get("code")));
        }
        Map<String, Object> token = new LinkedHashMap<String, Object>();
        token.put("access_token", UUID.randomUUID().toString());
        token.put("token_type", "bearer");
        token.put("expires_in", 3600);
        token.put("refresh_token", refresh);
        if (oauthNames.get(refresh) != null) {
            token.put("username", oauthNames.get(refresh));
        }
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> e : token.entrySet()) {
            form.append(form.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        send(ex, 200, json ? "application/json" : "application/x-www-form-urlencoded",
                (json ? gson.toJson(token) : form.toString()).getBytes("UTF-8"));
        return SENT;
    }

    private static String str(JsonObject j, String name) {
        return j.has(name) && !j.get(name).isJsonNull() ? j.get(name).getAsString() : null;
    }
}
