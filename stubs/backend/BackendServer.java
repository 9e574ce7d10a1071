// Stand-in for the app's backend server (not available): over HTTP on 127.0.0.1 it serves the server
// list, the caller's IP and IP info from a data file and takes push events; it also answers on each
// VPN server's port (after that server's delay: first line "OK", then an echo of every line).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
    /** Push events received, in order (the JSON bodies). */
    public final List<JsonObject> pushEvents = new CopyOnWriteArrayList<>();
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    });
    private final JsonObject data;
    private final HttpServer http;

    /** Args: [port (18080)] [data file (stubs/backend/backend.json)]; runs until killed. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080, args.length > 1 ? args[1] : "stubs/backend/backend.json");
        Thread.currentThread().join();
    }

    public static BackendServer start(int port, String dataFile) throws Exception {
        return new BackendServer(port, dataFile);
    }

    private BackendServer(int port, String dataFile) throws Exception {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/api/serverList", ex -> {
            JsonObject config = new JsonObject();
            config.add("serverList", data.get("serverList"));
            config.add("appPackageConfigurationList", data.get("appPackageConfigurationList"));
            reply(ex, 200, "ok", config);
        });
        http.createContext("/api/ip", ex -> reply(ex, 200, "ok", new JsonPrimitive(ex.getRemoteAddress().getAddress().getHostAddress())));
        http.createContext("/api/ipInfo", ex -> {
            String query = ex.getRequestURI().getQuery(), ip = null;
            if (query != null) for (String kv : query.split("&")) if (kv.startsWith("ip=")) ip = kv.substring(3);
            JsonElement info = ip == null ? null : data.getAsJsonObject("ipInfo").get(ip);
            if (ip == null || ip.isEmpty()) reply(ex, 1002, "missing ip parameter", null);
            else if (info == null) reply(ex, 1004, "unknown ip " + ip, null);
            else reply(ex, 200, "ok", info);
        });
        http.createContext("/api/push", ex -> {
            JsonElement body;
            try {
                body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            } catch (RuntimeException e) {
                body = null;
            }
            if (body == null || !body.isJsonObject()) {
                reply(ex, 1001, "bad request body", null);
                return;
            }
            JsonObject e = body.getAsJsonObject();
            pushEvents.add(e);
            System.out.println("backend push eventType=" + e.get("eventType") + " userId=" + e.get("userId")
                    + " connectionProtocol=" + e.get("connectionProtocol") + " vpsIp=" + e.get("vpsIp") + " port=" + e.get("port"));
            reply(ex, 200, "ok", null);
        });
        // The dispatcher thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        JsonObject delays = data.getAsJsonObject("answerDelayMs");
        for (JsonElement s : data.getAsJsonArray("serverList")) {
            JsonElement delay = delays.get(s.getAsJsonObject().get("serverId").getAsString());
            listen(s.getAsJsonObject().get("port").getAsInt(), delay == null ? 0 : delay.getAsLong());
        }
    }

    private void listen(int port, long delay) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        open.add(server);
        pool.execute(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    open.add(s);
                    pool.execute(() -> answer(s, delay));
                }
            } catch (IOException closed) {
            }
        });
    }

    private void answer(Socket s, long delay) {
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true, UTF_8)) {
            Thread.sleep(delay);
            out.println("OK");
            for (String line; (line = in.readLine()) != null; ) out.println(line);
        } catch (Exception closed) {
        } finally {
            open.remove(s);
        }
    }

    private static void reply(HttpExchange ex, int code, String msg, JsonElement d) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", d);
        byte[] b = o.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    /** Closes the HTTP server, the server ports and every open connection. */
    public void stop() {
        http.stop(0);
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        pool.shutdownNow();
    }
}
