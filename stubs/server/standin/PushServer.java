package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Stands in for the push server of the app's push SDK (com.evrovan.udp.push.core.PushCore): host push.example
 * (stubs/hosts), http on port 8090. Requests are POSTs with form bodies; answers are plain text.
 * <pre>
 * /register dev, phone, appid, appkey, direct          → the client id (one per device, kept)
 * /bind cid, appid, appkey, package, channel, app_version, sdk_version → "ok"; the client now gets the app's messages
 * /unbind cid, appid                                   → "ok"
 * /poll cid      → the messages queued for the client, one JSON line each {"id","app_id","type","send_times",
 *                  "payload","data","key"}, which leave the queue; held up to 5 s while there are none (or until stop())
 * /send appid, payload [, cid] [, type] [, data]       → the message id: queues a message (type "0" payload,
 *                  the default, or "1" notification) for that client or for every client bound to the app
 * /ack cid, id (receipt), /click cid, appid, id, /activity, /in_activity, /upstream cid, appid, data → "ok"
 * /channel dev, package, app_version [, app_id] (the app's upload), /log log (the SDK's log) → "ok"
 * </pre>
 * Unknown clients and apps get 404. Every request is kept and can be read back with {@link #received(String)}.
 */
public final class PushServer {

    public static final int PORT = 8090;
    private static final long HOLD_MS = 5000;

    private static HttpServer server;
    private static final Map<String, String> CLIENTS = new HashMap<>();          // device id → client id
    private static final Map<String, Set<String>> BOUND = new HashMap<>();       // app id → client ids
    private static final Map<String, List<JsonObject>> QUEUES = new HashMap<>(); // client id → messages
    private static final List<Map<String, String>> RECEIVED = new ArrayList<>();
    private static long seq;
    private static long lastClient = 100000; // not reset by stop(): a stale client's id is unknown to the next server

    private PushServer() {
    }

    /** Starts the server once; later calls do nothing while it runs. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", PushServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "push-stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    /** Stops the server and forgets its clients, queues and what it received. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            PushServer.class.notifyAll(); // held polls return
            CLIENTS.clear();
            BOUND.clear();
            QUEUES.clear();
            RECEIVED.clear();
        }
    }

    /** The parameters of the requests received on a path (e.g. "/click"), oldest first. */
    public static synchronized List<Map<String, String>> received(String path) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : RECEIVED) {
            if (path.equals(r.get("path"))) {
                list.add(r);
            }
        }
        return list;
    }

    private static void serve(HttpExchange ex) throws IOException {
        int code = 200;
        String answer;
        try (InputStream in = ex.getRequestBody()) {
            Map<String, String> p = form(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n")));
            p.put("path", ex.getRequestURI().getPath());
            answer = answer(p);
            if (answer == null) {
                code = 404;
                answer = "unknown client or app";
            }
        } catch (Exception e) {
            code = 500;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer to a request, null for an unknown client or app. */
    private static synchronized String answer(Map<String, String> p) throws InterruptedException {
        RECEIVED.add(p);
        String cid = p.get("cid");
        switch (p.get("path")) {
            case "/register":
                return CLIENTS.computeIfAbsent(p.get("dev"), d -> String.valueOf(++lastClient));
            case "/send":
                return send(p);
            case "/channel":
            case "/log":
                return "ok";
            default:
                if (!CLIENTS.containsValue(cid)) {
                    return null;
                }
        }
        switch (p.get("path")) {
            case "/bind":
                BOUND.computeIfAbsent(p.get("appid"), a -> new LinkedHashSet<>()).add(cid);
                return "ok";
            case "/unbind":
                Set<String> clients = BOUND.get(p.get("appid"));
                return clients != null && clients.remove(cid) ? "ok" : null;
            case "/poll":
                HttpServer holding = server;
                long end = System.currentTimeMillis() + HOLD_MS;
                while (server == holding && queue(cid).isEmpty() && System.currentTimeMillis() < end) {
                    PushServer.class.wait(end - System.currentTimeMillis());
                }
                if (server != holding) {
                    return "";
                }
                StringBuilder lines = new StringBuilder();
                for (JsonObject m : queue(cid)) {
                    lines.append(m).append('\n');
                }
                queue(cid).clear();
                return lines.toString();
            default:
                return "ok";
        }
    }

    private static String send(Map<String, String> p) {
        Set<String> to = new LinkedHashSet<>();
        if (p.containsKey("cid")) {
            to.add(p.get("cid"));
        } else if (BOUND.containsKey(p.get("appid"))) {
            to.addAll(BOUND.get(p.get("appid")));
        }
        to.retainAll(CLIENTS.values());
        if (to.isEmpty()) {
            return null;
        }
        JsonObject m = new JsonObject();
        m.addProperty("id", String.valueOf(++seq));
        m.addProperty("app_id", p.get("appid"));
        m.addProperty("type", p.getOrDefault("type", "0"));
        m.addProperty("send_times", "1");
        m.addProperty("payload", p.getOrDefault("payload", ""));
        m.addProperty("data", p.getOrDefault("data", ""));
        m.addProperty("key", "m" + seq);
        for (String cid : to) {
            queue(cid).add(m);
        }
        PushServer.class.notifyAll();
        return m.get("id").getAsString();
    }

    private static List<JsonObject> queue(String cid) {
        return QUEUES.computeIfAbsent(cid, c -> new ArrayList<>());
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
