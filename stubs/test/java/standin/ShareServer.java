// Stands in for the music share server (hosts files.example and api.example): it keeps the files a browser uploads
// (multipart form POST) to the share link http://files.example/<share id>, lists them for
// http://api.example/mobile_app/f.php?cmd=query&id=<share id> as {"music":[{id, name, type, size, size_desc, url, durl}]},
// serves each file at its "url" (http://files.example/<share id>/<file id>) and deletes it at its "durl"
// (http://api.example/mobile_app/f.php?cmd=delete&id=<share id>&fid=<file id>). It listens on a free localhost port
// and is reached as the JVM's HTTP proxy (http.proxyHost/http.proxyPort), so the URLs keep their hosts.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ShareServer {
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private final HttpServer server;
    private final Map<String, Map<String, Object[]>> shares = new LinkedHashMap<>(); // share id -> file id -> {name, bytes}
    private final List<String> requests = new ArrayList<>();
    private int nextId;

    private ShareServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    /** Starts a server and makes it the JVM's HTTP proxy. */
    public static ShareServer start() throws IOException {
        ShareServer s = new ShareServer();
        System.setProperty("http.proxyHost", s.server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(s.server.getAddress().getPort()));
        return s;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** "METHOD url" of each request received, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Names of the files kept for this share id. */
    public synchronized List<String> files(String shareId) {
        List<String> names = new ArrayList<>();
        for (Object[] f : shares.getOrDefault(shareId, new LinkedHashMap<>()).values()) names.add((String) f[0]);
        return names;
    }

    private synchronized void handle(HttpExchange ex) throws IOException, JSONException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").split(":")[0];
        String[] path = uri.getPath().substring(1).split("/");
        requests.add(ex.getRequestMethod() + " http://" + host + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        Map<String, String> q = new LinkedHashMap<>();
        if (uri.getQuery() != null) for (String kv : uri.getQuery().split("&")) q.put(kv.split("=", 2)[0], kv.split("=", 2)[1]);
        byte[] body = ex.getRequestBody().readAllBytes();
        if (host.equals("files.example") && path.length == 1 && ex.getRequestMethod().equals("POST")) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String form = new String(body, StandardCharsets.ISO_8859_1);
            Map<String, Object[]> files = shares.computeIfAbsent(path[0], k -> new LinkedHashMap<>());
            for (String part : form.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher m = FILENAME.matcher(head < 0 ? "" : part.substring(0, head));
                if (!m.find() || m.group(1).isEmpty()) continue;
                String name = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                files.put(String.valueOf(++nextId), new Object[]{name,
                        part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1)});
            }
            reply(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("files.example") && path.length == 2 && file(path[0], path[1]) != null) {
            reply(ex, 200, "application/octet-stream", (byte[]) file(path[0], path[1])[1]);
        } else if (host.equals("api.example") && uri.getPath().equals("/mobile_app/f.php") && "query".equals(q.get("cmd"))) {
            JSONArray music = new JSONArray();
            for (Map.Entry<String, Object[]> f : shares.getOrDefault(q.get("id"), new LinkedHashMap<>()).entrySet()) {
                String name = (String) f.getValue()[0];
                long size = ((byte[]) f.getValue()[1]).length;
                music.put(new JSONObject().put("id", f.getKey()).put("name", name)
                        .put("type", name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)).put("size", size)
                        .put("size_desc", size < 1 << 20 ? String.format(Locale.ROOT, "%.1f KB", size / 1024.0)
                                : String.format(Locale.ROOT, "%.1f MB", size / 1048576.0))
                        .put("url", "http://files.example/" + q.get("id") + "/" + f.getKey())
                        .put("durl", "http://api.example/mobile_app/f.php?cmd=delete&id=" + q.get("id") + "&fid=" + f.getKey()));
            }
            json(ex, 200, new JSONObject().put("music", music));
        } else if (host.equals("api.example") && "delete".equals(q.get("cmd")) && file(q.get("id"), q.get("fid")) != null) {
            shares.get(q.get("id")).remove(q.get("fid"));
            json(ex, 200, new JSONObject().put("code", 200));
        } else {
            json(ex, 404, new JSONObject().put("code", 404));
        }
    }

    private Object[] file(String shareId, String fileId) {
        Map<String, Object[]> files = shares.get(shareId);
        return files == null ? null : files.get(fileId);
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        reply(ex, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
