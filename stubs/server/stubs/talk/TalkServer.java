package stubs.talk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the MoTalk private-message server (ServerList.getTalkServer()): a Socket.IO server
 * (see SocketIoServer) plus a small HTTP API, on 127.0.0.1 only, keeping everything in memory.
 * <ul>
 * <li>POST /api/login {mode, username, password} → {token}: a user's first login registers the
 * name with its password; later logins must give the same password.</li>
 * <li>GET /api/blocklist?since=N, PUT|DELETE /api/blocklist/{name} (Authorization: Bearer token):
 * the user's block list and its version.</li>
 * <li>GET /api/users/{name}: finds a registered user.</li>
 * <li>GET /config: {enableWebSocket}.</li>
 * <li>Socket.IO events: authenticate, begin, message, unread messages, mark as received / acked /
 * read, remove messages, active, user photo. Messages are stored, relayed to the recipient's
 * sockets, and sent again as "query message" until the recipient marks them received.</li>
 * </ul>
 * Start: {@code java stubs.talk.TalkServer [port]} (default 8097).
 */
public class TalkServer implements SocketIoServer.Listener, SocketIoServer.HttpRoute {
    static class User {
        String name;
        String password;
        String photoUrl;
        final Set<String> blocked = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        int blockVersion;
    }

    static class Message {
        String id, from, to, text;
        long time;
        boolean received, read, acked;
        final Set<String> removedFor = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    }

    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    final List<Message> messages = new CopyOnWriteArrayList<>();
    final List<SocketIoServer.Client> online = new CopyOnWriteArrayList<>();
    final AtomicLong counter = new AtomicLong();
    public volatile boolean enableWebSocket = true;
    final SocketIoServer server;

    public TalkServer(int port) throws Exception {
        server = new SocketIoServer(port, this, this);
    }

    public static void main(String[] args) throws Exception {
        TalkServer s = new TalkServer(args.length > 0 ? Integer.parseInt(args[0]) : 8097);
        System.out.println("Talk stand-in on http://127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void close() {
        server.close();
    }

    /** Registers a user as if it had logged in once. */
    public synchronized void addUser(String name, String password) {
        User u = new User();
        u.name = name;
        u.password = password;
        users.put(name.toLowerCase(), u);
    }

    User user(String name) {
        return name == null ? null : users.get(name.toLowerCase());
    }

    /** An ObjectId-like id: seconds then a counter, so string order follows time order. */
    String newId(long seconds) {
        return String.format("%08x%016x", seconds, counter.incrementAndGet());
    }

    // ---- HTTP API ----

    @Override
    public Object[] handle(String method, String path, Map<String, String> query, Map<String, String> headers, String body) throws Exception {
        if (path.equals("/config")) {
            return json(200, new JSONObject().put("enableWebSocket", enableWebSocket));
        }
        if (path.equals("/api/login") && method.equals("POST")) {
            JSONObject req = new JSONObject(body);
            String name = req.optString("username").trim();
            String password = req.optString("password");
            synchronized (this) {
                User u = user(name);
                if (name.isEmpty() || password.isEmpty() || (u != null && !u.password.equals(password))) {
                    return json(401, new JSONObject().put("error", "帳號或密碼錯誤"));
                }
                if (u == null) addUser(name, password);
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, user(name).name);
            return json(200, new JSONObject().put("token", token));
        }
        if (path.startsWith("/api/users/")) {
            User u = user(path.substring("/api/users/".length()));
            if (u == null) return json(404, new JSONObject().put("error", "找不到用戶"));
            return json(200, new JSONObject().put("name", u.name).put("photo", u.photoUrl == null ? JSONObject.NULL : u.photoUrl));
        }
        if (path.startsWith("/api/blocklist")) {
            String auth = headers.get("authorization");
            User u = auth == null ? null : user(tokens.get(auth.replace("Bearer ", "")));
            if (u == null) return json(401, new JSONObject().put("error", "invalid token"));
            synchronized (u) {
                if (!path.equals("/api/blocklist")) {
                    String name = java.net.URLDecoder.decode(path.substring("/api/blocklist/".length()), "UTF-8");
                    boolean changed = method.equals("DELETE") ? u.blocked.remove(name) : u.blocked.add(name);
                    if (changed) u.blockVersion++;
                }
                return json(200, new JSONObject().put("version", u.blockVersion).put("users", new JSONArray(u.blocked)));
            }
        }
        return json(404, new JSONObject().put("error", "not found"));
    }

    static Object[] json(int status, JSONObject o) {
        return new Object[]{status, "application/json", o.toString()};
    }

    // ---- Socket.IO ----

    /** The message as its owner sees it: "from" is left out on the sender's copy. */
    JSONObject view(Message m, String forUser) throws Exception {
        JSONObject o = new JSONObject().put("id", m.id).put("to", m.to).put("msg", m.text).put("time", m.time).put("read", m.read);
        if (!m.from.equalsIgnoreCase(forUser)) o.put("from", m.from);
        return o;
    }

    List<SocketIoServer.Client> socketsOf(String name) {
        List<SocketIoServer.Client> l = new ArrayList<>();
        for (SocketIoServer.Client c : online) if (name.equalsIgnoreCase(c.user)) l.add(c);
        return l;
    }

    @Override
    public void onDisconnect(SocketIoServer.Client client) {
        online.remove(client);
    }

    @Override
    public void onEvent(SocketIoServer.Client client, String event, JSONArray args, SocketIoServer.Ack ack) {
        try {
            JSONObject arg = args.optJSONObject(0);
            if (event.equals("authenticate")) {
                String name = arg == null ? null : tokens.get(arg.optString("token"));
                if (name == null) {
                    client.disconnect();
                } else {
                    client.user = name;
                    online.add(client);
                    client.emit("authenticated");
                }
                return;
            }
            String me = client.user;
            if (me == null) {
                if (ack != null) ack.send("尚未登入");
                return;
            }
            switch (event) {
                case "begin":
                case "active":
                    if (ack != null) ack.send((Object) null);
                    break;
                case "message": {
                    String to = arg.optString("to");
                    String text = arg.optString("message");
                    User target = user(to);
                    if (target == null || text.isEmpty()) {
                        if (ack != null) ack.send("找不到用戶");
                        return;
                    }
                    Message m = new Message();
                    m.time = System.currentTimeMillis() / 1000;
                    m.id = newId(m.time);
                    m.from = user(me).name;
                    m.to = target.name;
                    m.text = text;
                    messages.add(m);
                    if (ack != null) ack.send(null, view(m, me));
                    for (SocketIoServer.Client c : socketsOf(m.to)) c.emit("message", view(m, m.to));
                    break;
                }
                case "unread messages":
                    for (Message m : messages) {
                        if (m.removedFor.contains(me)) continue;
                        if ((m.to.equalsIgnoreCase(me) && !m.received) || (m.from.equalsIgnoreCase(me) && !m.acked)) {
                            client.emit("query message", view(m, me));
                        }
                    }
                    break;
                case "mark as received":
                case "mark as acked":
                case "mark as read": {
                    List<String> ids = SocketIoServer.list(args.optJSONArray(0));
                    for (Message m : messages) {
                        if (!ids.contains(m.id)) continue;
                        if (event.equals("mark as acked") && m.from.equalsIgnoreCase(me)) m.acked = true;
                        if (!event.equals("mark as acked") && m.to.equalsIgnoreCase(me)) {
                            m.received = true;
                            if (event.equals("mark as read")) m.read = true;
                        }
                    }
                    if (ack != null) ack.send((Object) null);
                    break;
                }
                case "remove messages": {
                    String with = arg.optString("with");
                    for (Message m : messages) {
                        if ((m.from.equalsIgnoreCase(me) && m.to.equalsIgnoreCase(with)) || (m.to.equalsIgnoreCase(me) && m.from.equalsIgnoreCase(with))) {
                            m.removedFor.add(me);
                        }
                    }
                    if (ack != null) ack.send((Object) null);
                    break;
                }
                case "user photo": {
                    JSONObject urls = new JSONObject();
                    for (String name : SocketIoServer.list(arg.optJSONArray("u"))) {
                        User u = user(name);
                        if (u != null && u.photoUrl != null) urls.put(name, u.photoUrl);
                    }
                    if (ack != null) ack.send(null, new JSONObject().put("imageUrls", urls));
                    break;
                }
                default:
                    if (ack != null) ack.send("unknown event " + event);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (ack != null) ack.send(String.valueOf(e));
        }
    }

    /** The names a user has blocked. */
    public synchronized List<String> blockedBy(String name) {
        User u = user(name);
        return u == null ? new ArrayList<>() : new ArrayList<>(u.blocked);
    }

    /** Messages stored between two users, oldest first (for checks and the README's curl users). */
    public List<String> history(String a, String b) {
        List<String> l = new ArrayList<>();
        for (Message m : messages) {
            if ((m.from.equalsIgnoreCase(a) && m.to.equalsIgnoreCase(b)) || (m.from.equalsIgnoreCase(b) && m.to.equalsIgnoreCase(a))) {
                l.add(m.from + ": " + m.text);
            }
        }
        return l;
    }
}
