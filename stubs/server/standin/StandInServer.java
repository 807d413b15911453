/*
 * Serves every host from one handler: start loads the data and reloads it on each start, which
 * resets all changes and counters; it brings up https on 443 and plain http on a free port, with a
 * socket relay on port 80 in front of the http server. serve records each request and routes it by
 * its Host header while holding the class lock, so handlers and received() never see the in-memory
 * data half changed. stop closes the servers and the relay and clears what was received; the data
 * itself stays until the next start replaces it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for every server the app calls (the hosts in stubs/hosts, which the JVM maps to 127.0.0.1):
 * http on port 80, https on 443 with target/stand-in.p12 (made by build/certificate.sh). Hosts are told
 * apart by the Host header. It holds the data of stubs/server/data.json in memory and works on it:
 * feeds paged by stream id, subscriptions, favourites, comments and their counts. Every request it gets
 * is kept and can be read back with {@link #received(String)}.
 */
public final class StandInServer {

    /** One request as it arrived. */
    public static final class Request {
        public final String method, host, path, body;
        public final Map<String, String> params;

        Request(String method, String host, String path, Map<String, String> params, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + " " + params + " " + body;
        }
    }

    private static final int PAGE = 8;          // feed articles per answer (whole streams)
    private static final int SUB_PAGE = 5;      // followed accounts answered with their articles on refresh
    private static final int COMMENT_PAGE = 10; // comments per page, as the app asks for them
    private static final String PINGBACK_KEY = "YOUR_ENCRYPT_KEY"; // the key PingBackSenderImpl encrypts with

    private static HttpServer http;
    private static HttpsServer https;
    private static ServerSocket relay;
    private static Thread relaying;
    private static JsonObject data;
    private static List<JsonObject> articles;   // newest stream first
    private static Map<String, JsonObject> accounts;
    private static List<JsonObject> favorites;
    private static List<JsonObject> topics;
    private static Map<String, String> devices; // plus: udId -> token
    private static List<String> tinyUrls;
    private static final List<Request> RECEIVED = new ArrayList<>();
    private static int unnamedSubscriptions;
    private static boolean logFailing;
    private static long seq;

    private StandInServer() {
    }

    /** Starts both servers once; later calls do nothing while they run. */
    public static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        load();
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stand-in.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        // The first provider: Conscrypt once Robolectric has put it first, else SunJSSE. SunJSSE can't set itself
        // up after Conscrypt is first, so its first engine is made now.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine();
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (HttpServer server : new HttpServer[]{plain, secure}) {
            server.createContext("/", StandInServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        http = plain;
        https = secure;
        relay = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
        relaying = daemon(() -> relay(relay, plain.getAddress().getPort()));
    }

    /**
     * Port 80 is a relay in front of the http server: it percent-encodes the characters a real server takes in a
     * request line but the JDK's server refuses (the app's ids carry '|'), asks for one request per connection so
     * that every request line passes here, and passes the rest on as it comes.
     */
    private static void relay(ServerSocket relay, int port) {
        while (!relay.isClosed()) {
            try {
                Socket client = relay.accept();
                daemon(() -> {
                    try (Socket server = new Socket("127.0.0.1", port)) {
                        InputStream in = client.getInputStream();
                        ByteArrayOutputStream head = new ByteArrayOutputStream();
                        for (int c; !head.toString("ISO-8859-1").endsWith("\r\n\r\n") && (c = in.read()) != -1; ) {
                            head.write("|{}^`\\\"<>".indexOf(c) >= 0 && !head.toString("ISO-8859-1").contains("\n")
                                    ? String.format("%%%02X", c).getBytes(StandardCharsets.US_ASCII) : new byte[]{(byte) c});
                        }
                        String request = head.toString("ISO-8859-1").replaceAll("(?im)^Connection:.*\r\n", "");
                        server.getOutputStream().write((request.substring(0, request.length() - 2)
                                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        daemon(() -> pipe(client, server));
                        pipe(server, client);
                    } catch (IOException ignored) {
                    } finally {
                        close(client); // the answer is over, or there is none: a client left open would wait for ever
                    }
                });
            } catch (IOException ignored) {
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            InputStream in = from.getInputStream();
            for (int n; (n = in.read(buffer)) != -1; ) {
                to.getOutputStream().write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static Thread daemon(Runnable task) {
        Thread t = new Thread(task, "stand-in relay");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Stops both servers and forgets what they held and received. */
    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            try {
                relay.close();
                relaying.join(); // port 80 is free only once the accept in progress has ended
            } catch (IOException | InterruptedException ignored) {
            }
            http = null;
            https = null;
            RECEIVED.clear();
        }
    }

    /** The requests received so far on the given path (e.g. "/user/track", "/pv.gif", "/comments"), oldest first. */
    public static synchronized List<Request> received(String path) {
        List<Request> list = new ArrayList<>();
        for (Request r : RECEIVED) {
            if (r.path.equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    /** While on, log.example answers every request with 500, once it has read it. */
    public static synchronized void failLogUploads(boolean on) {
        logFailing = on;
    }

    /** Publishes a new article (JSON of the article shape, with "channels") as the newest stream; returns its stream id. */
    public static synchronized long publish(String article) {
        JsonObject a = JsonParser.parseString(article).getAsJsonObject();
        long stream = articles.isEmpty() ? 1 : articles.get(0).get("stream_id").getAsLong() + 1;
        a.addProperty("stream_id", stream);
        articles.add(0, a);
        return stream;
    }

    private static void load() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8))
                .getAsJsonObject();
        articles = objects(data.getAsJsonArray("articles"));
        articles.sort((a, b) -> Long.compare(b.get("stream_id").getAsLong(), a.get("stream_id").getAsLong()));
        accounts = new LinkedHashMap<>();
        for (JsonObject a : objects(data.getAsJsonArray("accounts"))) {
            accounts.put(str(a, "id"), a);
        }
        favorites = new ArrayList<>();
        for (JsonObject f : objects(data.getAsJsonArray("favorites"))) {
            JsonObject a = article(str(f, "link"));
            JsonObject item = new JsonObject();
            for (String k : new String[]{"link", "open_link", "title", "img_list", "pub_source", "type", "video_type"}) {
                if (a.has(k)) {
                    item.add(k, a.get(k));
                }
            }
            item.add("favor_time", f.get("favor_time"));
            favorites.add(item);
        }
        seq = 1000;
        topics = new ArrayList<>();
        for (JsonObject t : objects(data.getAsJsonArray("comments"))) {
            JsonObject topic = topic(0, "", str(t, "url"));
            for (JsonObject c : objects(t.getAsJsonArray("comments"))) {
                c.addProperty("id", ++seq);
                c.addProperty("type", "normal");
                c.addProperty("is_support", false);
                topic.getAsJsonArray("comments").add(c);
            }
            List<JsonObject> sorted = objects(topic.getAsJsonArray("comments"));
            sorted.sort((a, b) -> Long.compare(b.get("pub_time").getAsLong(), a.get("pub_time").getAsLong()));
            topic.add("comments", array(sorted));
        }
        devices = new HashMap<>();
        tinyUrls = new ArrayList<>();
        unnamedSubscriptions = 0;
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(readAll(in), StandardCharsets.UTF_8);
            }
            synchronized (StandInServer.class) {
                // Pingback bodies are kept decrypted, so tests can read them through received();
                // every other body is kept exactly as it arrived.
                RECEIVED.add(new Request(ex.getRequestMethod(), host, path, q,
                        path.equals("/appsearch_guesswant_useract") ? pingback(body) : body));
                route(ex, host, path, q, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void route(HttpExchange ex, String host, String path, Map<String, String> q, String body) throws Exception {
        String method = ex.getRequestMethod();
        switch (host) {
            case "api.example":
                if (path.equals("/appsearch_guesswant_useract")) {
                    // Every pingback gets the same status 1 answer, whatever it carries and even
                    // when it cannot be decrypted.
                    json(ex, "{\"status\":1}");
                } else {
                    api(ex, method, path, q);
                }
                return;
            case "log.example":
                // A log upload's body is never looked at. Only failLogUploads chooses between 200
                // and 500, and the answer is always an empty image/gif.
                send(ex, logFailing ? 500 : 200, "image/gif", new byte[0]);
                return;
            case "comment-api.example":
                comments(ex, body);
                return;
            case "updates.example":
                update(ex, path, q);
                return;
            case "plus.evrovan.com":
                plus(ex, path, q);
                return;
            case "images.example":
            case "res.example":
                image(ex, path);
                return;
            case "sugg.example":
                suggest(ex, q);
                return;
            case "tiny.example":
                tiny(ex, path, q);
                return;
            default:
                page(ex, host, path, q);
        }
    }

    // ---- news API (http://api.example): envelope {"status":1,"result":...} ----

    private static void api(HttpExchange ex, String method, String path, Map<String, String> q) throws Exception {
        boolean get = method.equals("GET");
        JsonElement result = new JsonObject();
        switch (path) {
            case "/user/configs":
                if (get) {
                    result = configs(q);
                }
                break; // POST: the channel list travels in the encrypted body, which is empty here
            case "/user/homepage": {
                JsonObject r = new JsonObject();
                r.add("feed", section(wrap("article_list", feed(q, "channel"))));
                r.add("weixin_channel", section(data.get("weixin_channel")));
                result = r;
                break;
            }
            case "/user/feed/channel":
                result = wrap("article_list", feed(q, "channel"));
                break;
            case "/user/feed/video":
                result = wrap("article_list", feed(q, "vchan"));
                break;
            case "/user/location":
                if (get) {
                    result = wrap("location", locate());
                }
                break; // POST: the chosen city is in the encrypted body; the app keeps it itself
            case "/user/subs/kwacc":
                if (get) {
                    result = subscriptions(q);
                } else if (method.equals("POST")) {
                    // The limit counts both the accounts marked followed in the data and the POSTs
                    // counted so far, so a POST that repeats an account still uses up one place.
                    if (followed().size() + unnamedSubscriptions >= data.get("subscribe_limit").getAsInt()) {
                        json(ex, "{\"status\":7,\"msg\":\"订阅数量已达上限\"}");
                        return;
                    }
                    // unnamedSubscriptions never changes followed(): such a subscription shows in
                    // no list, and DELETE never lowers the count.
                    unnamedSubscriptions++; // which account is in the encrypted body; only the count is known
                } else {
                    JsonObject a = accounts.get(str(obj(q.get("item")), "id"));
                    if (a != null && a.get("is_subscribed").getAsInt() == 1) {
                        a.addProperty("is_subscribed", 0);
                        a.addProperty("subscribe_num", a.get("subscribe_num").getAsLong() - 1);
                    }
                }
                break;
            case "/resource/kwacc": {
                JsonObject a = accounts.get(str(obj(q.get("item")), "id"));
                JsonObject info = new JsonObject();
                info.addProperty("is_subscribed", a == null ? 0 : a.get("is_subscribed").getAsInt());
                info.addProperty("subscribe_num", a == null ? 0 : a.get("subscribe_num").getAsLong());
                result = wrap("subscribe_info", info);
                break;
            }
            case "/user/subs/article":
                if (get) {
                    result = wrap("article_list", array(favorites));
                } else if (method.equals("DELETE")) {
                    String link = str(obj(q.get("item")), "link");
                    favorites.removeIf(f -> str(f, "open_link").equals(link)); // the app sends its open_link as "link"
                }
                break; // POST: the article is in the encrypted body
            case "/user/track":
                // Tracking requests get an empty result object, whatever they report.
                break; // recorded in received()
            case "/resource/article/auxiliary": {
                String url = str(obj(q.get("item")), "url");
                JsonObject a = article(url);
                JsonObject r = new JsonObject();
                r.add("relative_article", section(wrap("article_list", related(a))));
                JsonObject account = a == null ? null : accounts.get(str(a, "account_openid"));
                if (account != null) {
                    r.add("relative_tag", section(wrap("subscribe_list", array(Collections.singletonList(account)))));
                }
                JsonObject topic = topic(0, "", url); // its first page of comments: the reader asks for page 2 next
                JsonObject comment = wrap("comments", array(objects(topic.getAsJsonArray("comments")).subList(0,
                        Math.min(COMMENT_PAGE, topic.getAsJsonArray("comments").size()))));
                comment.add("abstract", summary(topic));
                r.add("comment", section(comment));
                result = r;
                break;
            }
            case "/resource/article/relative_article":
                result = wrap("article_list", related(article(str(obj(q.get("item")), "url"))));
                break;
            case "/jenkins/job/App_Release/lastSuccessfulBuild/artifact/apks/App_Release.apk": // the debug panel's test download
                // The download serves the same apk() text as the upgrade, not a real package.
                send(ex, 200, "application/vnd.android.package-archive", apk());
                return;
            default: // the debug panel's schema page, or 404
                page(ex, "api.example", path, q);
                return;
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", 1);
        envelope.add("result", result);
        json(ex, envelope.toString());
    }

    /** Each section asked for comes with its sig; one whose sig the app already has comes without its body. */
    private static JsonObject configs(Map<String, String> q) throws Exception {
        JsonObject r = new JsonObject();
        for (String key : new String[]{"startpage", "auxiliary_modules", "video_channel", "weixin_channel", "share", "activities"}) {
            if (q.containsKey(key)) {
                String sig = md5(data.get(key).toString().getBytes(StandardCharsets.UTF_8));
                JsonObject s = new JsonObject();
                s.addProperty("code", sig.equals(q.get(key)) ? "unchanged" : "ok");
                s.addProperty("sig", sig);
                if (!sig.equals(q.get(key))) {
                    s.add("result", data.get(key));
                }
                r.add(key, s);
            }
        }
        return r;
    }

    /**
     * action 1: the articles newer than end_stream_id and, when there are any, the end stream after them (the
     * app merges a page that reaches its newest stream, and drops its list for one that doesn't); action 2:
     * those older than start_stream_id and newer than end_stream_id (when it is positive). Newest first, whole
     * streams, at least PAGE when there are.
     */
    private static JsonArray feed(Map<String, String> q, String channelParam) {
        JsonObject channel = obj(q.get(channelParam));
        int id = channel.has("id") ? channel.get("id").getAsInt() : 1;
        int city = channel.has("subid") ? channel.get("subid").getAsInt() : -1;
        if (id == 2 && city <= 0) {
            // The local channel (id 2) with no city given falls back to the default city, which is
            // the only answer locate() ever gives.
            city = locate().get("id").getAsInt();
        }
        boolean older = "2".equals(q.get("action"));
        long start = num(q.get("start_stream_id")), end = num(q.get("end_stream_id"));
        JsonArray page = new JsonArray();
        long last = -1;
        for (JsonObject a : articles) {
            long stream = a.get("stream_id").getAsLong();
            boolean inChannel = a.getAsJsonArray("channels").contains(new JsonPrimitive(id))
                    && (id != 2 || a.has("city") && a.get("city").getAsInt() == city);
            if (!inChannel || stream < end || stream == end && (older || page.size() == 0) || older && stream >= start) {
                continue;
            }
            if (page.size() >= PAGE && stream != last) {
                break;
            }
            page.add(out(a));
            last = stream;
        }
        return page;
    }

    /** The article as the app gets it: accounts filled in, comment count from the comments held. */
    private static JsonObject out(JsonObject a) {
        JsonObject o = a.deepCopy();
        o.remove("channels");
        o.remove("city");
        if (o.has("recommend_subscribe_list")) {
            JsonArray list = new JsonArray();
            for (JsonElement id : o.getAsJsonArray("recommend_subscribe_list")) {
                list.add(accounts.get(id.getAsString()));
            }
            o.add("recommend_subscribe_list", list);
        }
        JsonObject account = accounts.get(str(a, "account_openid"));
        if (account != null) {
            JsonArray subscribeList = new JsonArray();
            subscribeList.add(account);
            o.add("subscribe_list", subscribeList);
        }
        JsonObject topic = find(0, "", str(a, "link"));
        if (topic != null) {
            o.addProperty("comment_num", topic.getAsJsonArray("comments").size());
        }
        return o;
    }

    /** Articles sharing a channel other than the recommend one with the given article. */
    private static JsonArray related(JsonObject article) {
        JsonArray list = new JsonArray();
        for (JsonObject a : articles) {
            if (article == null || list.size() == 4) {
                break;
            }
            for (JsonElement c : article.getAsJsonArray("channels")) {
                if (a != article && c.getAsInt() != 1 && a.getAsJsonArray("channels").contains(c)) {
                    list.add(out(a));
                    break;
                }
            }
        }
        return list;
    }

    /** The app sends nothing to locate it by, so it is in the default city. */
    private static JsonObject locate() {
        for (JsonObject c : objects(data.getAsJsonArray("cities"))) {
            if (c.get("id").equals(data.get("default_city"))) {
                return c;
            }
        }
        return null;
    }

    /** Refresh (no items): followed accounts, the first of them with articles, and recommendations; more: the items asked for. */
    private static JsonObject subscriptions(Map<String, String> q) {
        JsonArray items = q.containsKey("items") ? JsonParser.parseString(q.get("items")).getAsJsonArray() : new JsonArray();
        List<JsonObject> followed = followed();
        List<JsonObject> page = new ArrayList<>();
        JsonObject r = new JsonObject();
        if (items.size() == 0) {
            r.add("subscribe_list", array(followed));
            page = followed.subList(0, Math.min(SUB_PAGE, followed.size()));
        } else {
            for (JsonElement item : items) {
                JsonObject a = accounts.get(str(item.getAsJsonObject(), "id"));
                if (a != null) {
                    page.add(a);
                }
            }
        }
        JsonArray withArticles = new JsonArray();
        for (JsonObject a : page) {
            JsonObject o = a.deepCopy();
            JsonArray list = new JsonArray();
            for (JsonObject article : articles) {
                if (list.size() < 3 && str(article, "account_openid").equals(str(a, "id"))) {
                    list.add(out(article));
                }
            }
            o.add("article_list", list);
            withArticles.add(o);
        }
        r.add("subscribe_article_list", withArticles);
        if ("true".equals(q.get("need_recsublist"))) {
            List<JsonObject> others = new ArrayList<>(accounts.values());
            others.removeAll(followed);
            r.add("recommend_subscribe_list", array(others));
        }
        return r;
    }

    private static List<JsonObject> followed() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : accounts.values()) {
            if (a.get("is_subscribed").getAsInt() == 1) {
                list.add(a);
            }
        }
        return list;
    }

    // ---- comments (https://comment-api.example/comments): {"crypt":"0","content":"op=..&op_para=.."} ----

    private static void comments(HttpExchange ex, String body) throws IOException {
        Map<String, String> p = form(str(obj(body), "content"));
        JsonObject op = obj(p.get("op_para"));
        long topicId = op.has("topic_id") ? op.get("topic_id").getAsLong() : 0;
        JsonObject reply = new JsonObject();
        JsonObject d = new JsonObject();
        reply.addProperty("code", "ok");
        reply.add("data", d);
        switch (p.getOrDefault("op", "")) {
            case "getabstract":
                reply.add("data", summary(topic(0, str(op, "topic_source_id"), str(op, "topic_url"))));
                break;
            case "getcomments": {
                JsonObject t = topic(topicId, str(op, "topic_source_id"), str(op, "topic_url"));
                List<JsonObject> all = objects(t.getAsJsonArray("comments"));
                JsonArray list = new JsonArray();
                if (op.has("hot_size")) {
                    List<JsonObject> hot = new ArrayList<>(all);
                    // Only comments with at least one support count as hot. They sort by support
                    // count, highest first, and the hot copies come before the regular page, so
                    // one comment can appear twice.
                    hot.removeIf(c -> c.get("support_count").getAsInt() == 0);
                    hot.sort((a, b) -> b.get("support_count").getAsInt() - a.get("support_count").getAsInt());
                    for (JsonObject c : hot.subList(0, Math.min(op.get("hot_size").getAsInt(), hot.size()))) {
                        JsonObject h = c.deepCopy();
                        h.addProperty("type", "hot");
                        list.add(h);
                    }
                }
                int offset = op.get("offset").getAsInt();
                for (JsonObject c : all.subList(Math.min(offset, all.size()), Math.min(offset + op.get("page_size").getAsInt(), all.size()))) {
                    list.add(c);
                }
                d.add("abstract", summary(t));
                d.add("comments", list);
                break;
            }
            case "submit_comment": {
                JsonObject t = find(topicId, "", "");
                String content = str(op, "content").trim();
                if (t == null || content.isEmpty()) {
                    reply.addProperty("code", "fail");
                    d.addProperty("error_code", t == null ? 2 : 1);
                    d.addProperty("error_msg", t == null ? "话题不存在" : "评论内容不能为空");
                    break;
                }
                JsonObject profile = obj(p.get("profile_para"));
                JsonObject author = new JsonObject();
                for (String k : new String[]{"nickname", "img_url", "isv_user_id"}) {
                    author.addProperty(k, str(profile, k));
                }
                JsonObject c = new JsonObject();
                c.addProperty("id", ++seq);
                c.addProperty("type", "normal");
                c.addProperty("content", content);
                c.addProperty("pub_time", System.currentTimeMillis());
                c.add("author_info", author);
                c.addProperty("support_count", 0);
                c.addProperty("is_support", false);
                List<JsonObject> all = objects(t.getAsJsonArray("comments"));
                all.add(0, c);
                t.add("comments", array(all));
                d.addProperty("id", c.get("id").getAsLong());
                // When the profile has no access_token, each submit mints a new one from seq, so a
                // repeat poster gets a different token every time.
                d.addProperty("access_token", str(profile, "access_token").isEmpty() ? "ct" + (++seq) : str(profile, "access_token"));
                break;
            }
            case "comment_action": {
                JsonObject t = find(topicId, "", "");
                JsonObject liked = null;
                for (JsonObject c : t == null ? new ArrayList<JsonObject>() : objects(t.getAsJsonArray("comments"))) {
                    if (c.get("id").getAsLong() == op.get("comment_id").getAsLong()) {
                        liked = c;
                    }
                }
                if (liked == null) {
                    reply.addProperty("code", "fail");
                    break;
                }
                // A like always adds one, even from someone who has already liked the comment:
                // is_support is never checked first.
                liked.addProperty("support_count", liked.get("support_count").getAsInt() + 1);
                liked.addProperty("is_support", true);
                d.add("abstract", summary(t));
                d.add("comments", array(Collections.singletonList(liked)));
                break;
            }
            default:
                reply.addProperty("code", "fail");
        }
        json(ex, reply.toString());
    }

    private static JsonObject find(long id, String sourceId, String url) {
        for (JsonObject t : topics) {
            if (id > 0 && t.get("topic_id").getAsLong() == id
                    || !sourceId.isEmpty() && sourceId.equals(str(t, "source_id"))
                    || !url.isEmpty() && url.equals(str(t, "url"))) {
                return t;
            }
        }
        return null;
    }

    /** The topic of an article, made the first time it is asked for. */
    private static JsonObject topic(long id, String sourceId, String url) {
        JsonObject t = find(id, sourceId, url);
        if (t == null) {
            t = new JsonObject();
            t.addProperty("topic_id", ++seq);
            t.addProperty("url", url);
            t.add("comments", new JsonArray());
            topics.add(t);
        }
        if (!sourceId.isEmpty()) {
            t.addProperty("source_id", sourceId);
        }
        return t;
    }

    private static JsonObject summary(JsonObject topic) {
        JsonObject s = new JsonObject();
        s.add("topic_id", topic.get("topic_id"));
        s.addProperty("comment_num", topic.getAsJsonArray("comments").size());
        s.addProperty("direct_comment_num", topic.getAsJsonArray("comments").size());
        return s;
    }

    // ---- upgrade (https://updates.example/update_platform/update.php): the <version> document ----

    private static void update(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        JsonObject u = data.getAsJsonObject("upgrade");
        String version = u.get("appversion").getAsString();
        byte[] apk = apk();
        String apkPath = "/update_platform/apk/ttnews-" + version + ".apk";
        if (path.equals(apkPath)) {
            send(ex, 200, "application/vnd.android.package-archive", apk);
            return;
        }
        if (!path.equals("/update_platform/update.php")) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        // Newer than the app's version: the document;
        // otherwise an empty answer, which the app reads as "up to date".
        StringBuilder xml = new StringBuilder();
        if (newer(version, q.getOrDefault("v", ""))) {
            xml.append("<version>");
            for (Map.Entry<String, JsonElement> e : u.entrySet()) {
                xml.append('<').append(e.getKey()).append('>').append(escape(e.getValue().getAsString()))
                        .append("</").append(e.getKey()).append('>');
            }
            xml.append("<updateurl>https://updates.example").append(apkPath).append("</updateurl>")
                    .append("<filesize>").append(apk.length).append("</filesize>")
                    .append("<apk_file_md5>").append(md5(apk)).append("</apk_file_md5></version>");
        }
        send(ex, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The app's package of the version the upgrade offers. */
    private static byte[] apk() {
        String version = data.getAsJsonObject("upgrade").get("appversion").getAsString();
        // The package is a short text line naming the version, so the size and md5 in the update
        // document describe that text.
        return ("stand-in apk ttnews " + version + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Versions are compared number by number; a missing or non-numeric part counts as 0.
            // For example, "2.10" against "2.9" gives 10 − 9 > 0, so it is newer, while "2.0"
            // against "2" gives 0 in every place, so it is not.
            int d = (i < x.length ? (int) num(x[i]) : 0) - (i < y.length ? (int) num(y[i]) : 0);
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }

    // ---- plus reporting (https://plus.evrovan.com/api/v1/...): query udId and token ----

    private static void plus(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        JsonObject reply = new JsonObject();
        JsonObject d = new JsonObject();
        String udId = q.getOrDefault("udId", "");
        int code = 200;
        if (path.equals("/api/v1/signup")) {
            // Each signup makes a new udId and ignores any udId it was sent; devices never forgets
            // one.
            udId = "ud" + (++seq);
            d.addProperty("udId", udId);
        } else if (!devices.containsKey(udId)) {
            code = 404;
        } else if (!path.equals("/api/v1/signin") && !devices.get(udId).equals(q.get("token"))) {
            code = 401;
        }
        if (code == 200 && (path.equals("/api/v1/signup") || path.equals("/api/v1/signin"))) {
            devices.put(udId, "tk" + (++seq));
            d.addProperty("token", devices.get(udId));
        }
        reply.addProperty("code", code);
        if (code != 200) {
            reply.addProperty("error", code == 404 ? "device not found" : "token invalid");
        }
        reply.add("data", d);
        send(ex, code, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- search suggestions (http://sugg.example/suggestion?key=), short links (http://tiny.example/api/create?url=) ----

    private static void suggest(HttpExchange ex, Map<String, String> q) throws IOException {
        String key = q.getOrDefault("key", "");
        JsonArray list = new JsonArray();
        for (JsonObject a : articles) {
            if (!key.isEmpty() && str(a, "title").startsWith(key) && list.size() < 10) {
                JsonObject s = new JsonObject();
                s.add("sugg", a.get("title"));
                list.add(s);
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("key", key);
        r.add("data", list);
        json(ex, r.toString());
    }

    private static void tiny(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.equals("/api/create") && q.containsKey("url")) {
            if (!tinyUrls.contains(q.get("url"))) {
                tinyUrls.add(q.get("url"));
            }
            send(ex, 200, "text/plain", ("http://tiny.example/" + (tinyUrls.indexOf(q.get("url")) + 1)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Short links are numbered from 1 in the order the URLs were first seen; a path that is
        // not a number parses to 0 and gets 404.
        int n = (int) num(path.substring(1));
        if (n < 1 || n > tinyUrls.size()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Location", tinyUrls.get(n - 1));
        send(ex, 302, "text/plain", new byte[0]);
    }

    // ---- images: /<w>x<h>/<rrggbb>.png, any other path a 96x96 square of a colour from the path ----

    private static void image(HttpExchange ex, String path) throws IOException {
        Matcher m = Pattern.compile("/(\\d+)x(\\d+)/([0-9a-fA-F]{6})\\.png").matcher(path);
        boolean sized = m.matches();
        int w = sized ? Integer.parseInt(m.group(1)) : 96, h = sized ? Integer.parseInt(m.group(2)) : 96;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        // An image path that does not match gets a colour from the low 24 bits of its String hash,
        // so the same path always gets the same colour.
        g.setColor(new Color(sized ? Integer.parseInt(m.group(3), 16) : path.hashCode() & 0xffffff));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    // ---- web pages: articles, account pages, search results, the pages named in data.json, the debug panel's schema page ----

    private static void page(HttpExchange ex, String host, String path, Map<String, String> q) throws IOException {
        String url = "http://" + host + path;
        StringBuilder html = new StringBuilder();
        JsonObject a = article(url);
        JsonObject account = host.equals("portal.example") && path.startsWith("/gzhwap")
                ? accounts.get(q.getOrDefault("openid", path.substring(path.lastIndexOf('/') + 1))) : null;
        String title;
        if (a != null) {
            title = str(a, "title");
            html.append("<p>").append(escape(str(a, "pub_source"))).append("</p><p>").append(escape(str(a, "summary"))).append("</p>");
            for (JsonElement img : a.has("img_list") ? a.getAsJsonArray("img_list") : new JsonArray()) {
                html.append("<img src=\"").append(img.getAsString()).append("\">");
            }
        } else if (account != null) {
            title = str(account, "name");
            html.append("<p>").append(account.get("subscribe_num")).append("人订阅</p>");
            links(html, art -> str(art, "account_openid").equals(str(account, "id")));
        } else if (url.equals("http://m.portal.example/web/searchList.jsp")) {
            title = q.getOrDefault("keyword", "");
            String keyword = title;
            links(html, art -> !keyword.isEmpty() && str(art, "title").contains(keyword));
        } else if (data.getAsJsonObject("pages").has(url)) {
            JsonObject p = data.getAsJsonObject("pages").getAsJsonObject(url);
            title = str(p, "title");
            html.append("<p>").append(escape(str(p, "text"))).append("</p>");
        } else if (url.equals("http://api.example/demo/ttnews_schema_js.html")) {
            title = "Schema_JS"; // the app's own links (SchemeActivity): the home tab, the newest article in both readers
            String newest = URLEncoder.encode(out(articles.get(0)).toString(), "UTF-8");
            String link = URLEncoder.encode(str(articles.get(0), "link"), "UTF-8");
            html.append("<p><a href=\"ttnews://tab?name=home\">首页</a></p><p><a href=\"ttnews://firstReadPage?data=").append(newest)
                    .append("\">一读页</a></p><p><a href=\"ttnews://secondReadPage?url=").append(link).append("\">二读页</a></p>");
        } else {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String doc = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + html + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", doc.getBytes(StandardCharsets.UTF_8));
    }

    private static void links(StringBuilder html, Predicate<JsonObject> which) {
        for (JsonObject a : articles) {
            if (which.test(a)) {
                html.append("<p><a href=\"").append(str(a, "link")).append("\">").append(escape(str(a, "title"))).append("</a></p>");
            }
        }
    }

    // ---- helpers ----

    private static JsonObject article(String link) {
        for (JsonObject a : articles) {
            if (!link.isEmpty() && (link.equals(str(a, "link")) || link.equals(str(a, "open_link")))) {
                return a;
            }
        }
        return null;
    }

    /** The pingback's req= body, read with the key the app encrypts it with; as it came when that fails. */
    private static String pingback(String body) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PINGBACK_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(new byte[16]));
            // substring(4) drops the four characters of "req=" before the Base64 is decoded. A
            // shorter body, bad Base64 or a wrong padding falls through to the catch and is kept
            // as it came.
            return new String(cipher.doFinal(Base64.getDecoder().decode(body.substring(4))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return body;
        }
    }

    private static JsonObject section(JsonElement result) {
        JsonObject s = new JsonObject();
        s.addProperty("code", "ok");
        s.add("result", result);
        return s;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o);
        }
        return a;
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static JsonObject obj(String json) {
        return json == null || json.isEmpty() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // HttpExchange takes −1 to mean no body, so an empty answer is sent without opening the
        // response stream; a length of 0 would mean a chunked body instead.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
