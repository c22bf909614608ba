package stubs.ads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the embedded ad SDK's servers (ad server, tracker, error and EID services; in the
 * code as *.example hosts). A plain stand-in on 127.0.0.1: it stores what the SDK sends (the init
 * settings, read reports, error reports) and lists it back, and answers every ad request with no
 * fill. The app reaches it when the system property dalvovel.adserver holds its address
 * (see com.dalvovel.net.network.RetrofitBuilder).
 *
 * Routes: POST /api/init (stored), POST /api/v2/fetch (no fill), POST /v2/report/read (stored,
 * answers the record's number), GET /v2/report/read (the stored reports as a JSON array),
 * POST /error (stored), POST /api/v1.0/eids/generate (no EIDs: an empty list).
 * Run alone: java stubs.ads.AdServer [port]
 */
public class AdServer {
    public static final String SETTING = "dalvovel.adserver";

    private final HttpServer server;
    private final List<String> inits = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> adRequests = new ArrayList<>();

    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public AdServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<String> reports() { return new ArrayList<>(reports); }

    public synchronized List<String> inits() { return new ArrayList<>(inits); }

    public synchronized List<String> adRequests() { return new ArrayList<>(adRequests); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            if (method.equals("POST") && path.equals("/api/init")) {
                inits.add(body);
                send(ex, 200, "{}");
            } else if (method.equals("POST") && path.equals("/api/v2/fetch")) {
                adRequests.add(body);
                send(ex, 200, "{\"errors\":[{\"code\":204,\"key\":\"NO_FILL\",\"message\":\"No ad to show (request "
                        + adRequests.size() + ").\"}]}");
            } else if (method.equals("POST") && path.equals("/v2/report/read")) {
                reports.add(body);
                send(ex, 200, "{\"success\":\"" + reports.size() + "\"}");
            } else if (method.equals("GET") && path.equals("/v2/report/read")) {
                send(ex, 200, "[" + String.join(",", reports) + "]");
            } else if (method.equals("POST") && path.equals("/error")) {
                errors.add(body);
                send(ex, 200, "{}");
            } else if (method.equals("POST") && path.equals("/api/v1.0/eids/generate")) {
                send(ex, 200, "[]");
            } else {
                send(ex, 404, "{\"errors\":[{\"code\":404,\"key\":\"NOT_FOUND\",\"message\":\"" + method + " " + path + "\"}]}");
            }
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AdServer s = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println(SETTING + "=" + s.url());
    }
}
