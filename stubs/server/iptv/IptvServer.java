/*
 * A small stand-in for the IPTV service the app talks to, for running and testing the app on this
 * machine. JDK only; answers are computed from the data file (format: top of data.txt) and the request.
 * Run: java stubs/server/iptv/IptvServer.java <port> stubs/server/iptv/data.txt, or IptvServer.start(port, data).
 */
package iptv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;

public class IptvServer {

    record Channel(int id, int category, int lcn, String epg, String type, int shift, double hoursAgo, String title, List<String> audio) {}
    record Video(int id, long length, String title, List<String> audio) {}
    record Msg(String to, String title, String text) {}
    record Prog(String title, String desc) {}

    /** Times go out in this machine's zone, the zone the app reads them in. */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    static final Charset UTF8 = StandardCharsets.UTF_8;

    private int version;
    private final Map<String, String> users = new HashMap<>();
    private final Map<Integer, String> categories = new LinkedHashMap<>();
    private final Map<Integer, Channel> channels = new LinkedHashMap<>();
    private final Map<Integer, Video> videos = new LinkedHashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final Map<String, List<Prog>> programmes = new HashMap<>();
    private final List<String> errors = new CopyOnWriteArrayList<>(), requests = new CopyOnWriteArrayList<>();
    private final Set<Socket> conns = ConcurrentHashMap.newKeySet();
    private HttpServer http;
    private ServerSocket front;
    private ExecutorService pool;
    private final CountDownLatch acceptEnded = new CountDownLatch(1);

    /** Loads the data and serves it on 127.0.0.1:port (0 = a free port, see port()); throws if the port is in use. */
    public static IptvServer start(int port, Path data) throws IOException {
        IptvServer s = new IptvServer();
        s.load(data);
        InetAddress lo = InetAddress.getLoopbackAddress();
        s.front = new ServerSocket(port, 50, lo);
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "iptv-server"); t.setDaemon(true); return t; });
        s.http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.pool.execute(s::accept);
        return s;
    }

    /** Stops serving; returns once the port is free again, so start can take it at once. */
    public void stop() {
        close(front);
        try { acceptEnded.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        conns.forEach(IptvServer::close);
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return front.getLocalPort(); }

    /** Error reports received, each "tag: error" (URL-decoded), oldest first. */
    public List<String> errorReports() { return Collections.unmodifiableList(errors); }

    /** Request URIs as received (raw path and query, e.g. "//update"), oldest first. */
    public List<String> requests() { return Collections.unmodifiableList(requests); }

    public static void main(String[] args) throws IOException {
        IptvServer s = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("[server] serving " + args[1] + " on http://localhost:" + s.port() + "/");
    }

    private void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, UTF8)) {
            String[] f = line.strip().split("\\s+", 2);
            if (f[0].isEmpty() || f[0].startsWith("#")) continue;
            String[] p = f[1].split("\\s+", switch (f[0]) { case "channel" -> 8; case "video" -> 3; default -> 2; });
            String[] two = p[p.length - 1].split("\\|", 2);
            String a = two[0].strip(), b = two.length > 1 ? two[1].strip() : null;
            switch (f[0]) {
                case "version" -> version = Integer.parseInt(p[0]);
                case "user" -> users.put(p[0], p[1]);
                case "category" -> categories.put(Integer.parseInt(p[0]), p[1]);
                case "channel" -> channels.put(Integer.parseInt(p[0]), new Channel(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                        Integer.parseInt(p[2]), p[3], p[4], Integer.parseInt(p[5]), Double.parseDouble(p[6]), a, list(b)));
                case "video" -> videos.put(Integer.parseInt(p[0]), new Video(Integer.parseInt(p[0]), Long.parseLong(p[1]), a, list(b)));
                case "message" -> messages.add(new Msg(p[0], a, b == null ? "" : b));
                case "programme" -> programmes.computeIfAbsent(p[0], k -> new ArrayList<>()).add(new Prog(a, b == null ? "null" : b));
                default -> throw new IOException(file + ": unknown record: " + line);
            }
        }
    }

    private static List<String> list(String commaSeparated) {
        List<String> l = new ArrayList<>();
        if (commaSeparated != null) for (String s : commaSeparated.split(",")) if (!s.isBlank()) l.add(s.strip());
        return l;
    }

    // HttpServer 404s "GET //update" (the Updater's path) before any handler runs, so the public port
    // is a relay that rewrites such targets to "http://localhost//update", which HttpServer routes.

    private void accept() {
        while (!front.isClosed())
            try { Socket c = front.accept(); conns.add(c); pool.execute(() -> relay(c)); } catch (IOException e) { }
        acceptEnded.countDown(); // the blocked accept has returned: the socket is closed for real
    }

    private void relay(Socket client) {
        try (client; Socket back = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort())) {
            pool.execute(() -> { try { back.getInputStream().transferTo(client.getOutputStream()); } catch (IOException e) { } close(client); });
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = new BufferedOutputStream(back.getOutputStream());
            boolean first = true; // the app only sends GETs: a request is its lines up to an empty one
            for (String line; (line = line(in)) != null; ) {
                String[] p = line.split(" ");
                if (first && p.length == 3 && p[1].startsWith("//")) line = p[0] + " http://localhost" + p[1] + " " + p[2];
                out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                if (line.isEmpty() && !first) out.flush();
                first = line.isEmpty();
            }
        } catch (IOException | RuntimeException e) { } finally { conns.remove(client); }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) { if (b < 0) return null; if (b != '\r') sb.append((char) b); }
        return sb.toString();
    }

    private static void close(Closeable c) { try { c.close(); } catch (IOException e) { } }

    private void handle(HttpExchange ex) {
        String rawQuery = ex.getRequestURI().getRawQuery(), uri = ex.getRequestURI().getRawPath() + (rawQuery == null ? "" : "?" + rawQuery);
        requests.add(uri);
        System.out.println("[server] " + ex.getRequestMethod() + " " + uri);
        try {
            route(ex, ex.getRequestURI().getRawPath().replaceFirst("^/+", ""), query(rawQuery));
        } catch (Exception e) {
            System.out.println("[server] failed " + uri + ": " + e);
            try { send(ex, 500, "server error: " + e); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String user = q.get("u"), offset = q.get("offset");
        boolean ok = user != null && users.containsKey(user) && users.get(user).equals(q.get("p"));
        StringJoiner j = new StringJoiner(",", "{\"" + path + "\":[", "]}");
        switch (path) {
            case "update" -> send(ex, 200, version + "\n");
            case "getupdate" -> {
                ByteArrayOutputStream apk = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(apk)) {
                    zip.putNextEntry(new ZipEntry("version.txt"));
                    zip.write((version + "\n").getBytes(UTF8));
                }
                send(ex, 200, "application/vnd.android.package-archive", apk.toByteArray());
            }
            case "error" -> {
                String report = q.getOrDefault("tag", "") + ": " + q.getOrDefault("error", "");
                errors.add(report);
                System.out.println("[server] error report: " + report);
                send(ex, 200, "ok");
            }
            case "messages" -> messages.stream().filter(m -> ok && (m.to.equals("*") || m.to.equals(user)))
                    .forEach(m -> j.add("{\"title\":" + js(m.title) + ",\"text\":" + js(m.text) + "}"));
            case "categories" -> categories.forEach((id, name) -> j.add("{\"id\":" + id + ",\"name\":" + js(name) + "}"));
            case "channels" -> {
                long now = System.currentTimeMillis();
                if (ok) for (Channel c : channels.values())
                    j.add("{\"id\":" + c.id + ",\"category\":" + c.category + ",\"title\":" + js(c.title) + ",\"lcn\":" + c.lcn
                            + ",\"epg_id\":" + js(c.epg) + ",\"type\":" + js(c.type) + ",\"shift_duration\":" + c.shift
                            + ",\"shift_start\":" + js(TIME.format(Instant.ofEpochMilli(now - (long) (c.hoursAgo * 3_600_000)))) + "}");
            }
            case "videos" -> videos.values().stream().filter(v -> ok).forEach(v -> j.add("{\"id\":" + v.id + ",\"title\":" + js(v.title) + "}"));
            case "epg" -> {
                ByteArrayOutputStream gz = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(gz)) { out.write(epg().getBytes(UTF8)); }
                send(ex, 200, "application/octet-stream", gz.toByteArray()); // no Content-Encoding: the app gunzips itself
            }
            case "logos", "videologo" -> {
                Integer id = num(q.get("id"));
                if (id == null || !(path.equals("logos") ? channels : videos).containsKey(id)) send(ex, 404, "no such id");
                else send(ex, 200, "image/png", png(id * 2 + (path.equals("logos") ? 0 : 1)));
            }
            case "channel", "stream", "video" -> {
                Integer id = num(q.get("id"));
                boolean isVideo = path.equals("video");
                Object item = id == null ? null : isVideo ? videos.get(id) : channels.get(id);
                if (!ok) send(ex, 403, "wrong user or password");
                else if (item == null) send(ex, 404, "no such " + (isVideo ? "video" : "channel"));
                else if (offset != null && num(offset) == null) send(ex, 400, "bad offset");
                else if (path.equals("channel") && ((Channel) item).shift == 0) {
                    send(ex, 200, "http://" + ex.getRequestHeaders().getFirst("Host") + "/stream?id=" + id + "&u=" + enc(user) + "&p=" + enc(q.get("p"))
                            + (offset != null ? "&offset=" + enc(offset) : ""));
                } else {
                    StringBuilder sb = new StringBuilder("stream " + path.replace("stream", "channel") + " " + id + "\n");
                    if (offset != null) sb.append("offset=").append(offset.trim()).append('\n');
                    for (String a : isVideo ? ((Video) item).audio : ((Channel) item).audio) sb.append("audio=").append(a).append('\n');
                    if (isVideo) sb.append("length=").append(((Video) item).length).append('\n');
                    send(ex, 200, sb.toString());
                }
            }
            default -> send(ex, 404, "unknown endpoint: /" + path);
        }
        if (path.matches("messages|categories|channels|videos")) send(ex, 200, j.toString());
    }

    /** Per numeric EPG id: half-hour slots from now-3h to now+3h cycling through its programmes. */
    private String epg() {
        StringJoiner j = new StringJoiner(",", "{\"result\":[", "]}");
        long slot = 30 * 60_000L, first = System.currentTimeMillis() / slot - 6;
        Set<Integer> ids = new LinkedHashSet<>();
        for (Channel c : channels.values()) if (num(c.epg) != null) ids.add(num(c.epg));
        for (int id : ids) {
            List<Prog> progs = programmes.getOrDefault(String.valueOf(id), List.of());
            for (long s = first; s < first + 12 && !progs.isEmpty(); s++) {
                Prog p = progs.get((int) (s % progs.size()));
                j.add("{\"id\":" + id + ",\"start\":" + js(TIME.format(Instant.ofEpochMilli(s * slot))) + ",\"end\":"
                        + js(TIME.format(Instant.ofEpochMilli((s + 1) * slot))) + ",\"title\":" + js(p.title) + ",\"desc\":" + js(p.desc) + "}");
            }
        }
        return j.toString();
    }

    /** A 96x96 PNG of one colour derived from seed. */
    private static byte[] png(int seed) throws IOException {
        int[] px = new int[96 * 96];
        Arrays.fill(px, java.awt.Color.HSBtoRGB((float) Math.abs(seed * 0.618034 % 1), 0.6f, 0.9f));
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 96, 96, px, 0, 96);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return q;
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, UTF8); } catch (IllegalArgumentException e) { return s; }
    }

    private static String enc(String s) { return URLEncoder.encode(s, UTF8); }

    private static Integer num(String s) {
        try { return Integer.valueOf(s.trim()); } catch (RuntimeException e) { return null; }
    }

    /** A JSON string literal. */
    static String js(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray())
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        return sb.append('"').toString();
    }

    /** Sends JSON (a body starting with '{') or plain text, UTF-8. */
    private static void send(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, (body.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8", body.getBytes(UTF8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }
}
