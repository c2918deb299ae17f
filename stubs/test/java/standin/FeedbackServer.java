// Stands in for the feedback server (host feedback.example): GET /api/feedback.php?Contact=..&Feedback=..&Time=..&AppInfo=..
// stores each feedback it receives and answers {"code":200,"msg":"ok"}. It listens on a free localhost port and is
// reached as the JVM's HTTP proxy (http.proxyHost/http.proxyPort), so the URLs keep their hosts.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FeedbackServer {
    private final HttpServer server;
    private final List<Map<String, String>> feedbacks = new ArrayList<>();

    private FeedbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server and makes it the JVM's HTTP proxy. */
    public static FeedbackServer start() throws IOException {
        FeedbackServer s = new FeedbackServer();
        System.setProperty("http.proxyHost", s.server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(s.server.getAddress().getPort()));
        return s;
    }

    /** Stops answering; the proxy settings stay, so the app's requests now fail to connect. */
    public void stop() {
        server.stop(0);
    }

    /** The query parameters of each feedback stored, in the order received. */
    public synchronized List<Map<String, String>> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int status = 200;
        String body;
        if (!"GET".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().equals("/api/feedback.php")) {
            status = 404;
            body = "{\"code\":404,\"msg\":\"not found\"}";
        } else {
            feedbacks.add(query);
            body = "{\"code\":200,\"msg\":\"ok\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
