package stubs.rest;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the app's own REST servers (ServerList: service and function servers), on
 * 127.0.0.1 only, keeping in memory what it is given and answering from that.
 * <ul>
 * <li>Sign-in: POST user/login {username, checksum}, user/fblogin {id, token} give {token}. A name's
 * first login registers its checksum; later logins must give the same one. Calls that need a user
 * send "Authorization: Bearer token"; an unknown token is answered 401.</li>
 * <li>Published content (POST the same path to publish, as an editor would; or a seed file):
 * /api/config/android (GET gives the last one), /config (the chat server's settings), /notification (GET filters by tags[i]),
 * /api/v2/hotpost (GET filters by b=board, pages of 20 with nextPage {offset}),
 * /api/hotpost/hit/{id} (GET counts a hit), /poll (publish a poll).</li>
 * <li>Boards: POST /api/pttboard/update stores a visited board by its name (one without is ignored);
 * GET /api/pttboard/search/{kw}, /api/pttboard/{name}, /api/pttboard/list[/{parent}].</li>
 * <li>Search: POST /api/search/ {board_name, type, value, results} stores a search;
 * GET /api/search/{board}/suggestion?type&value and /trending?type answer
 * {data:[{value}]} from the stored searches, most searched first.</li>
 * <li>Per user: bookmarks (GET ?updated, POST, DELETE /{id}), appsetting/sync/blacklist,
 * user/photo (POST, DELETE; GET /photo/{size}/{name} gives it back, a new name each upload), user/photos?size&u, image/upload (GET /image/{id} gives it back), poll/list/android, poll/my,
 * poll/result/{id}, poll/vote/{id}/{answer}, push/devices (POST, DELETE ?token).</li>
 * <li>Reports: /api/report/post, /api/report/comment, /api/error-report,
 * /api/function-error-report are stored.</li>
 * </ul>
 * Start: {@code java stubs.rest.RestServer [port] [seed.json]} (port 0 picks a free one); it writes
 * a server list (see mong.moptt.ServerList) naming itself when the system property
 * moptt.serverlist names a file that does not exist yet.
 */
public class RestServer {
    static final int PAGE = 20;
    final Gson gson = new Gson();
    final HttpServer server;
    final AtomicLong ids = new AtomicLong(1);

    // sign-in
    final Map<String, String> checksums = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    int logins;
    // published content
    JsonObject config;
    JsonObject chatConfig;
    final List<JsonObject> notifications = new CopyOnWriteArrayList<>();
    final List<JsonObject> hotPosts = new CopyOnWriteArrayList<>();
    final List<JsonObject> polls = new CopyOnWriteArrayList<>();
    // what the app sends
    final Map<String, JsonObject> boards = new LinkedHashMap<>();
    final List<JsonObject> searches = new CopyOnWriteArrayList<>();
    final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    final Map<String, List<JsonObject>> bookmarks = new HashMap<>();
    final Map<String, Long> bookmarksUpdated = new HashMap<>();
    final Map<String, JsonObject> blacklists = new HashMap<>();
    final Map<String, String> photos = new HashMap<>(); // a user's photo: its file name
    final Map<String, String> photoFiles = new HashMap<>(); // each upload by its name: a name keeps its picture
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, Map<String, String>> votes = new HashMap<>();
    final Map<String, JsonObject> devices = new LinkedHashMap<>();

    public RestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        RestServer s = new RestServer(args.length > 0 ? Integer.parseInt(args[0]) : 8096);
        if (args.length > 1) s.seed(new File(args[1]));
        String list = System.getProperty("moptt.serverlist");
        if (list != null && !new File(list).exists()) s.writeServerList(new File(list));
        System.out.println("REST stand-in on " + s.getUrl());
        Thread.currentThread().join();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    /** Writes a server list whose service and function servers are this one. */
    public void writeServerList(File file) throws IOException {
        Files.writeString(file.toPath(), "service=" + getUrl() + "\nfunction=" + getUrl() + "\n");
    }

    /** Publishes the content of a seed file: {config, notifications[], hotposts[], polls[], boards[], images{}}. */
    public synchronized void seed(File file) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
        if (seed.has("config")) publish("/api/config/android", seed.getAsJsonObject("config"));
        if (seed.has("images")) { // {id: file of the image}, read back at /image/{id}
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("images").entrySet()) {
                images.put(e.getKey(), Files.readAllBytes(file.toPath().resolveSibling(e.getValue().getAsString())));
            }
        }
        for (String key : new String[]{"notifications", "hotposts", "polls", "boards"}) {
            if (!seed.has(key)) continue;
            for (JsonElement e : seed.getAsJsonArray(key)) {
                String path = key.equals("notifications") ? "/notification" : key.equals("hotposts") ? "/api/v2/hotpost"
                        : key.equals("polls") ? "/poll" : "/api/pttboard/update";
                publish(path, e.getAsJsonObject());
            }
        }
    }

    /** Forgets every token, as when they expire: the next user call gets a 401. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    public synchronized List<JsonObject> getReports(String kind) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : reports) if (r.get("kind").getAsString().equals(kind)) list.add(r);
        return list;
    }

    public synchronized int searchCount(String board) {
        int n = 0;
        for (JsonObject s : searches) if (text(s, "board_name").equals(board)) n++;
        return n;
    }

    public synchronized int loginCount() {
        return logins;
    }

    public synchronized JsonObject getBoard(String key) {
        return boards.get(key);
    }

    public synchronized JsonObject getDevice(String token) {
        return devices.get(token);
    }

    /** The answer each user chose in a poll. */
    public synchronized Map<String, String> getVotes(String pollId) {
        return new HashMap<>(votes.getOrDefault(pollId, new HashMap<>()));
    }

    /** A user's stored bookmarks. */
    public synchronized List<JsonObject> getBookmarks(String user) {
        return new ArrayList<>(bookmarks.getOrDefault(user, new ArrayList<>()));
    }

    /** A user's stored blacklist {blacklist, syncCounter, modifyDateTs}, or null. */
    public synchronized JsonObject getBlacklist(String user) {
        return blacklists.get(user);
    }

    /** The hits counted for a hot post. */
    public synchronized int getHits(String id) {
        return find(hotPosts, "_id", id).get("hits").getAsInt();
    }

    // ---- HTTP

    static class Reply extends RuntimeException {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    void handle(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawPath();
        byte[] image;
        synchronized (this) {
            image = raw.startsWith("/image/") ? images.get(raw.substring(7)) : null;
            if (raw.startsWith("/photo/")) { // /photo/{size}/{name}
                String photo = photoFiles.get(URLDecoder.decode(raw.substring(raw.lastIndexOf('/') + 1), StandardCharsets.UTF_8));
                image = photo == null ? null : java.util.Base64.getMimeDecoder().decode(photo);
            }
        }
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (image != null && (head || ex.getRequestMethod().equals("GET"))) { // an uploaded image, typed from its bytes
            String type = java.net.URLConnection.guessContentTypeFromStream(new java.io.ByteArrayInputStream(image));
            ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            ex.sendResponseHeaders(200, head ? -1 : image.length);
            try (OutputStream os = ex.getResponseBody()) {
                if (!head) os.write(image);
            }
            return;
        }
        int status = 200;
        JsonElement body;
        try {
            body = route(ex);
        } catch (Reply r) {
            status = r.status;
            body = r.body;
        } catch (Exception e) {
            status = 400;
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e));
            body = error;
        }
        if (body == null && status == 200) status = 204;
        byte[] out = body == null ? new byte[0] : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, List<String>> query(HttpExchange ex) {
        Map<String, List<String>> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return q;
    }

    static String first(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    static byte[] read(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return buf.toByteArray();
        }
    }

    static JsonObject json(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    static JsonElement error(int status, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("error", message);
        throw new Reply(status, e);
    }

    /** The signed-in user, or a 401 when the call has no known token. */
    synchronized String user(HttpExchange ex, boolean required) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (user == null && required) error(401, "Unauthorized");
        return user;
    }

    synchronized JsonElement route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        if (path.startsWith("/api/") && !path.startsWith("/api/pttboard") && !path.startsWith("/api/search")
                && !path.startsWith("/api/v2/") && !path.startsWith("/api/hotpost") && !path.startsWith("/api/report")
                && !path.startsWith("/api/config") && !path.endsWith("error-report")) {
            path = path.substring(4); // Retrofit base: <server>/api/
        }
        String[] p = path.replaceAll("^/+", "").split("/");
        Map<String, List<String>> q = query(ex);
        boolean get = method.equals("GET"), post = method.equals("POST"), delete = method.equals("DELETE");
        byte[] raw = get || delete ? new byte[0] : read(ex);

        // sign-in
        if (post && path.equals("/user/login")) {
            JsonObject in = json(raw);
            return login(in.get("username").getAsString(), in.get("checksum").getAsString());
        }
        if (post && path.equals("/user/fblogin")) {
            JsonObject in = json(raw);
            return login("fb:" + in.get("id").getAsString(), in.get("token").getAsString());
        }
        // published content
        if (path.equals("/api/config/android")) {
            if (post || method.equals("PUT")) publish(path, json(raw));
            else if (config == null) error(404, "No config");
            return config;
        }
        if (path.equals("/config")) { // the chat server's settings (ServerList chat key)
            if (post) publish(path, json(raw));
            else if (chatConfig == null) error(404, "No chat config");
            return chatConfig;
        }
        if (path.equals("/notification")) {
            if (post) return publish(path, json(raw));
            List<String> tags = new ArrayList<>();
            for (int i = 0; first(q, "tags[" + i + "]") != null; i++) tags.add(first(q, "tags[" + i + "]"));
            JsonArray out = new JsonArray();
            for (JsonObject n : notifications) {
                String tag = n.has("tag") ? n.get("tag").getAsString() : null;
                if (tags.isEmpty() || tags.contains(tag)) out.add(n);
            }
            return out;
        }
        if (path.equals("/api/v2/hotpost")) {
            if (post) return publish(path, json(raw));
            return hotPosts(q);
        }
        if (get && p.length == 4 && path.startsWith("/api/hotpost/hit/")) {
            JsonObject post1 = find(hotPosts, "_id", p[3]);
            if (post1 == null) error(404, "No post " + p[3]);
            post1.addProperty("hits", post1.get("hits").getAsInt() + 1);
            return null;
        }
        if (post && path.equals("/poll")) return publish(path, json(raw));
        // boards
        if (post && path.equals("/api/pttboard/update")) return publish(path, json(raw));
        if (get && path.startsWith("/api/pttboard/search/")) {
            String kw = path.substring("/api/pttboard/search/".length()).toLowerCase(Locale.ROOT);
            JsonArray out = new JsonArray();
            for (JsonObject b : boards.values()) {
                if (text(b, "name").toLowerCase(Locale.ROOT).contains(kw) || text(b, "description").toLowerCase(Locale.ROOT).contains(kw)) out.add(b);
            }
            return out;
        }
        if (get && path.startsWith("/api/pttboard/list")) {
            String parent = p.length > 3 ? p[3] : null;
            JsonArray out = new JsonArray();
            for (JsonObject b : boards.values()) if (Objects.equals(parent, b.has("parent") ? b.get("parent").getAsString() : null)) out.add(b);
            return out;
        }
        if (get && p.length == 3 && path.startsWith("/api/pttboard/")) {
            JsonObject b = boards.get(p[2]);
            if (b == null) error(404, "No board " + p[2]);
            return b;
        }
        // post search
        if (post && path.equals("/api/search/")) {
            searches.add(json(raw));
            return null;
        }
        if (get && p.length == 4 && path.startsWith("/api/search/")) {
            return keywords(p[2], first(q, "type"), p[3].equals("suggestion") ? first(q, "value") : null);
        }
        // reports
        if (post && (path.equals("/api/report/post") || path.equals("/api/report/comment")
                || path.endsWith("error-report"))) {
            JsonObject r = json(raw);
            r.addProperty("kind", p[p.length - 1]);
            String user = user(ex, false);
            if (user != null) r.addProperty("reporter", user);
            reports.add(r);
            return null;
        }
        // push devices (public or signed in)
        if (path.equals("/push/devices")) {
            String user = user(ex, false);
            if (delete) {
                if (devices.remove(first(q, "token")) == null) error(404, "No device");
                return null;
            }
            JsonObject in = json(raw);
            if (user != null) in.addProperty("userId", user);
            devices.put(in.get("token").getAsString(), in);
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            out.add("tags", in.get("tags"));
            if (user != null) out.addProperty("userId", user);
            return out;
        }
        // the signed-in user's data
        String user = user(ex, true);
        if (path.equals("/bookmarks") && get) {
            long updated = bookmarksUpdated.getOrDefault(user, 0L);
            String since = first(q, "updated");
            if (since != null && !since.isEmpty() && parseIso(since) >= updated) return null; // 204: unchanged
            JsonObject out = new JsonObject();
            out.addProperty("updated", iso(updated));
            JsonArray value = new JsonArray();
            bookmarks.getOrDefault(user, new ArrayList<>()).forEach(value::add);
            out.add("value", value);
            return out;
        }
        if (path.equals("/bookmarks") && post) {
            JsonObject b = json(raw);
            b.addProperty("_id", String.format("%012d", ids.getAndIncrement()));
            bookmarks.computeIfAbsent(user, x -> new ArrayList<>()).add(b);
            bookmarksUpdated.put(user, System.currentTimeMillis());
            return b;
        }
        if (delete && p.length == 2 && p[0].equals("bookmarks")) {
            List<JsonObject> list = bookmarks.getOrDefault(user, new ArrayList<>());
            if (!list.removeIf(b -> b.get("_id").getAsString().equals(p[1]))) error(404, "No bookmark " + p[1]);
            bookmarksUpdated.put(user, System.currentTimeMillis());
            return null;
        }
        if (post && path.equals("/appsetting/sync/blacklist")) {
            JsonObject in = json(raw);
            JsonObject stored = blacklists.get(user);
            long counter = in.has("syncCounter") ? in.get("syncCounter").getAsLong() : 0;
            // The copy synced at the server's counter is newer: it replaces the server's.
            if (stored == null || counter >= stored.get("syncCounter").getAsLong()) {
                stored = new JsonObject();
                stored.addProperty("blacklist", in.get("blacklist").getAsString());
                stored.addProperty("modifyDateTs", System.currentTimeMillis());
                stored.addProperty("syncCounter", counter + 1);
                blacklists.put(user, stored);
            }
            return stored;
        }
        if (path.equals("/user/photo")) {
            if (delete) photoFiles.remove(photos.remove(user));
            else {
                photos.put(user, user + "-" + ids.getAndIncrement() + ".jpg");
                photoFiles.put(photos.get(user), json(raw).get("image").getAsString());
            }
            return null;
        }
        if (get && path.equals("/user/photos")) {
            String size = first(q, "size");
            JsonObject names = new JsonObject();
            for (String u : q.getOrDefault("u", new ArrayList<>())) {
                for (String one : u.split(",")) {
                    if (photos.containsKey(one)) names.addProperty(one, photos.get(one));
                }
            }
            JsonObject prefixes = new JsonObject();
            prefixes.add(getUrl() + "/photo/" + size, names);
            JsonObject sizes = new JsonObject();
            sizes.add(size, prefixes);
            JsonObject out = new JsonObject();
            out.add("imageUrls", sizes);
            return out;
        }
        if (post && path.equals("/image/upload")) {
            String id = Long.toString(ids.getAndIncrement());
            images.put(id, raw);
            JsonObject out = new JsonObject();
            out.addProperty("url", getUrl() + "/image/" + id);
            out.addProperty("deletehash", id);
            return out;
        }
        if (get && (path.equals("/poll/list/android") || path.equals("/poll/my"))) {
            return polls(user, q, path.equals("/poll/my"));
        }
        if (get && p.length == 3 && path.startsWith("/poll/result/")) {
            JsonObject poll = find(polls, "id", p[2]);
            if (poll == null) error(404, "No poll " + p[2]);
            JsonObject out = new JsonObject();
            out.add("results", results(poll));
            String choose = votes.getOrDefault(p[2], new HashMap<>()).get(user);
            if (choose != null) out.addProperty("choose", choose);
            return out;
        }
        if (post && p.length == 4 && path.startsWith("/poll/vote/")) {
            JsonObject poll = find(polls, "id", p[2]);
            if (poll == null || find(poll.getAsJsonArray("answers"), "id", p[3]) == null) error(404, "No poll answer");
            if (parseIso(poll.get("end").getAsString()) < System.currentTimeMillis()) error(403, "Poll ended");
            votes.computeIfAbsent(p[2], x -> new HashMap<>()).put(user, p[3]);
            return null;
        }
        return error(404, "No route " + method + " " + path);
    }

    JsonElement login(String name, String secret) {
        logins++;
        String known = checksums.putIfAbsent(name, secret);
        if (known != null && !known.equals(secret)) error(401, "Wrong password");
        String token = UUID.randomUUID().toString();
        tokens.put(token, name);
        JsonObject out = new JsonObject();
        out.addProperty("token", token);
        return out;
    }

    /** Publishes an item at a path, as a POST from an editor would. */
    public synchronized JsonElement publish(String path, JsonObject item) {
        switch (path) {
            case "/api/config/android":
                config = item;
                break;
            case "/config":
                chatConfig = item;
                break;
            case "/notification":
                if (!item.has("date")) item.addProperty("date", System.currentTimeMillis());
                notifications.add(0, item);
                break;
            case "/api/v2/hotpost":
                if (!item.has("_id")) item.addProperty("_id", Long.toString(ids.getAndIncrement()));
                if (!item.has("hits")) item.addProperty("hits", 0);
                if (!item.has("timestamp")) item.addProperty("timestamp", Long.toString(System.currentTimeMillis()));
                hotPosts.add(item);
                break;
            case "/poll":
                if (!item.has("id")) item.addProperty("id", Long.toString(ids.getAndIncrement()));
                if (!item.has("boards")) item.add("boards", JsonParser.parseString("['all']")); // shown on every board
                polls.add(0, item);
                break;
            default: // a visited board, by its name: a report without one is ignored
                String key = text(item, "name");
                if (key.isEmpty()) return item;
                JsonObject board = new JsonObject();
                board.add("name", item.get("name"));
                board.add("description", item.get("description"));
                board.addProperty("isFolder", item.has("isFolder") && item.get("isFolder").getAsBoolean());
                if (item.has("parent")) board.add("parent", item.get("parent"));
                boards.put(key, board);
                return board;
        }
        return item;
    }

    JsonElement hotPosts(Map<String, List<String>> q) {
        List<String> wanted = q.getOrDefault("b", new ArrayList<>());
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject post : hotPosts) {
            if (wanted.isEmpty() || wanted.contains(post.get("board").getAsString())) list.add(post);
        }
        list.sort(Comparator.comparingInt((JsonObject o) -> o.get("hits").getAsInt()).reversed());
        String page = first(q, "page");
        int offset = page == null ? 0 : JsonParser.parseString(page).getAsJsonObject().get("offset").getAsInt();
        JsonArray posts = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + PAGE); i++) posts.add(list.get(i));
        JsonObject out = new JsonObject();
        out.add("posts", posts);
        if (offset + PAGE < list.size()) {
            JsonObject next = new JsonObject();
            next.addProperty("offset", offset + PAGE);
            out.add("nextPage", next);
        } else out.add("nextPage", JsonNull.INSTANCE);
        return out;
    }

    /** Keywords searched on a board, most searched first; with a prefix, only those it starts. */
    JsonElement keywords(String board, String type, String prefix) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject s : searches) {
            String value = text(s, "value");
            if (!text(s, "board_name").equalsIgnoreCase(board) || (type != null && !type.equals(text(s, "type")))) continue;
            if (prefix != null && !value.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) continue;
            counts.merge(value, 1, Integer::sum);
        }
        JsonArray data = new JsonArray();
        counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(10).forEach(e -> {
            JsonObject item = new JsonObject();
            item.addProperty("value", e.getKey());
            item.addProperty("count", e.getValue());
            data.add(item);
        });
        JsonObject out = new JsonObject();
        out.add("data", data);
        return out;
    }

    JsonElement polls(String user, Map<String, List<String>> q, boolean mine) {
        long now = System.currentTimeMillis();
        boolean returnExpired = first(q, "returnExpired") != null || first(q, "onlyFinished") != null;
        String before = first(q, "before");
        boolean seen = before == null;
        JsonArray out = new JsonArray();
        for (JsonObject poll : polls) {
            if (!seen) {
                seen = poll.get("id").getAsString().equals(before);
                continue;
            }
            boolean ended = parseIso(poll.get("end").getAsString()) < now;
            String choose = votes.getOrDefault(poll.get("id").getAsString(), new HashMap<>()).get(user);
            if ((ended && !returnExpired) || (first(q, "onlyOnGoing") != null && ended)
                    || (first(q, "onlyFinished") != null && !ended) || (mine && choose == null)) continue;
            JsonObject copy = poll.deepCopy();
            copy.add("results", results(poll));
            if (choose != null && (mine || first(q, "includeUserChoose") != null)) copy.addProperty("choose", choose);
            out.add(copy);
            if (out.size() == PAGE) break;
        }
        return out;
    }

    JsonObject results(JsonObject poll) {
        JsonObject results = new JsonObject();
        for (JsonElement a : poll.getAsJsonArray("answers")) results.addProperty(a.getAsJsonObject().get("id").getAsString(), 0);
        for (String answer : votes.getOrDefault(poll.get("id").getAsString(), new HashMap<>()).values()) {
            results.addProperty(answer, results.get(answer).getAsInt() + 1);
        }
        return results;
    }

    static JsonObject find(Iterable<? extends JsonElement> items, String key, String value) {
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }

    static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static SimpleDateFormat isoFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static String iso(long time) {
        return isoFormat().format(new Date(time));
    }

    static long parseIso(String text) {
        try {
            return isoFormat().parse(text).getTime();
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad date " + text);
        }
    }
}
