package stubs.chat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the MoChat chat site (ServerList "moChat") and the random chat site ("randomChat"),
 * on 127.0.0.1. Plain pages whose scripts call the app's bridges as the real site's pages do:
 * <ul>
 * <li>{@code GET /channels}: the channel list; {@code GET /chat/{channel}} (e.g. {@code tag:ptt:Test}):
 * a channel page with its messages, which tells the app {@code onChannelEntered} through
 * {@code androidJsBridge.postMessage}, asks it to sign in ({@code signInRequest}) when the page was
 * opened without a {@code token}, and joins voice through the DSBridge namespace
 * {@code voice_chat} ({@code init}, {@code join}, {@code startSpeaking}, {@code stopSpeaking},
 * {@code leave}).</li>
 * <li>{@code POST /chat/{channel}} (form {@code uid}, {@code text}): a message said in the channel,
 * kept and shown by the next load.</li>
 * <li>{@code GET /appEntry}: the random chat's entry page, with {@code appInterfaceKt.exit()}.</li>
 * </ul>
 * Every visit is kept ({@link #visits()}), with the query the app gave (appOrigin, token, uid).
 */
public class ChatSite {
    private final HttpServer server;
    private final Map<String, List<String>> messages = new LinkedHashMap<>();
    private final List<String> visits = new ArrayList<>();

    public ChatSite(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        ChatSite site = new ChatSite(args.length > 0 ? Integer.parseInt(args[0]) : 8098);
        System.out.println("chat site stand-in on " + site.getUrl());
        Thread.currentThread().join();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    /** Adds the chat servers to a server list file: moChat and randomChat are this site. */
    public void appendToServerList(File file) throws IOException {
        Files.writeString(file.toPath(), "moChat=" + getUrl() + "\nrandomChat=" + getUrl() + "\n", StandardOpenOption.APPEND);
    }

    public synchronized List<String> visits() {
        return new ArrayList<>(visits);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        visits.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        Map<String, String> params = parse(query);
        if (path.startsWith("/chat/") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            messages.computeIfAbsent(path.substring(6), k -> new ArrayList<>()).add(form.get("uid") + ": " + form.get("text"));
            ex.getResponseHeaders().set("Location", path);
            reply(ex, 303, "text/plain", "ok");
        } else if (path.startsWith("/chat/")) {
            reply(ex, 200, "text/html", channelPage(path.substring(6), params));
        } else if (path.equals("/channels")) {
            StringBuilder list = new StringBuilder();
            for (String channel : messages.keySet()) list.append("<li><a href=\"/chat/").append(channel).append("\">").append(channel).append("</a></li>");
            reply(ex, 200, "text/html", page("聊天室", "<ul id=\"channels\">" + list + "</ul>", ""));
        } else if (path.equals("/appEntry")) {
            reply(ex, 200, "text/html", page("敲敲看", "<p id=\"entry\">等待配對中…</p><button onclick=\"appInterfaceKt.exit()\">離開</button>", ""));
        } else {
            reply(ex, 404, "text/plain", "not found");
        }
    }

    private String channelPage(String channel, Map<String, String> params) {
        StringBuilder body = new StringBuilder("<h1 id=\"channel\">" + esc(channel) + "</h1><ul id=\"messages\">");
        for (String m : messages.getOrDefault(channel, List.of())) body.append("<li>").append(esc(m)).append("</li>");
        String uid = params.get("uid");
        body.append("</ul><form method=\"post\"><input type=\"hidden\" name=\"uid\" value=\"" + esc(uid) + "\"><input name=\"text\"><button>送出</button></form>");
        body.append("<button id=\"voice\" onclick=\"joinVoice()\">語音</button><button onclick=\"speak(true)\">開麥</button>")
                .append("<button onclick=\"speak(false)\">靜音</button><button onclick=\"voice('leave',{})\">離開語音</button>");
        String board = channel.startsWith("tag:ptt:") ? channel.substring(8) : null;
        String script = "function post(m){androidJsBridge.postMessage(JSON.stringify(m));}\n"
                + "function voice(method,data,cb){window._cb=cb||function(r){};_dsbridge.call('voice_chat.'+method,JSON.stringify({data:data,_dscbstub:'_cb'}));}\n"
                + "function joinVoice(){voice('init',{appId:'standin',uid:'" + esc(uid) + "',channelId:'" + esc(channel) + "'},function(){voice('join',{token:'" + esc(params.get("token")) + "',channelId:'" + esc(channel) + "'});});}\n"
                + "function speak(on){voice(on?'startSpeaking':'stopSpeaking',{});}\n"
                + "post({method:'onChannelEntered',channel:{id:'" + esc(channel) + "',name:'" + esc(channel) + "',tags:" + (board == null ? "[]" : "['ptt:" + esc(board) + "']") + "}});\n"
                + (params.containsKey("token") ? "" : "post({method:'signInRequest',callback:'/chat/" + esc(channel) + "'});\n");
        return page(channel, body.toString(), script);
    }

    private static String page(String title, String body, String script) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + body + "<script>" + script + "</script></body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
