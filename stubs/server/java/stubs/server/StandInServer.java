// Stand-in for the service's API server: a small working replacement on this machine (JDK only).
// Start: java -cp <classes> stubs.server.StandInServer [port] [data dir]; port 0 picks a free port.
// Plain HTTP/1.1 over a ServerSocket, one request per connection: the app matches reply header
// names case-sensitively, and the JDK's com.sun.net.httpserver rewrites their case.
package stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Answers the app's server calls from the data set, and keeps my list, watch history, resume
 * points and issued one-time keys in memory while it runs:
 * POST /rpc/* (JSON-RPC 2.0 batches), GET /search, GET /index.zip, POST /resumeinfo (keep-alive),
 * GET /customdata, GET /manifest/*.mpd and the stream it names under GET /media/, the same stream as Smooth
 * Streaming (GET /manifest/*.ism/Manifest and its fragments), /license (always refuses), GET /img/*.png, the web
 * pages of the data set under GET /web/, and the player plugin's files under /plugin/ (PluginScripts).
 * Server-side ad sessions are answered under /ads/ (AdSessions).
 */
public final class StandInServer {
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;

    private final ServerSocket socket;
    /** Daemon threads, so a test's JVM can end while a server still runs; main keeps a standalone one up. */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in server");
        t.setDaemon(true);
        return t;
    });
    private final Catalog catalog;
    private final Path web;
    private final String base;
    private final AdSessions ads;
    /** Newest first. */
    private final List<String> favorites = new ArrayList<>();
    /** Episode ids, newest last. */
    private final LinkedHashMap<String, Long> history = new LinkedHashMap<>();
    private final Map<String, Long> resumePoints = new HashMap<>();
    private final Map<String, String> oneTimeKeys = new HashMap<>();
    /** The X-Plugin header ("null" when absent) of each Smooth Streaming fragment request, oldest first. */
    private final List<String> fragmentRequests = new CopyOnWriteArrayList<>();
    /** The licence challenges posted to /license, oldest first; each was refused. */
    private final List<byte[]> licenceRequests = new CopyOnWriteArrayList<>();
    private final long started = Instant.now().getEpochSecond();
    /** Seconds of the last change to my list or history; lists built from them carry it as Last-Modified. */
    private long modified = started;
    /** Membership is a paid state: the user is a non-member unless a test sets it. */
    private volatile boolean member;

    private StandInServer(int port, Path data) throws IOException {
        catalog = new Catalog(data);
        web = data.resolve("web").toAbsolutePath().normalize();
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        base = "http://127.0.0.1:" + socket.getLocalPort();
        ads = new AdSessions(catalog, base);
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /** Starts on the port (0 = a free one) with the data set in stubs.server.data or stubs/server/data. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port, Paths.get(System.getProperty("stubs.server.data", "stubs/server/data")));
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length > 1) System.setProperty("stubs.server.data", args[1]);
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    public String baseUrl() {
        return base;
    }

    public List<byte[]> licenceRequests() {
        return licenceRequests;
    }

    public List<String> fragmentRequests() {
        return fragmentRequests;
    }

    /** The ad beacons received, "<session>/<ad>/<event>", oldest first. */
    public List<String> adBeacons() {
        return ads.beacons;
    }

    /** For tests alone: the user is a member (userStatus and X-API-Userstatus 1) or not (0). */
    public void setMember(boolean member) {
        this.member = member;
    }

    public void stop() throws IOException {
        socket.close();
        pool.shutdownNow();
    }

    /** One request and its reply: method, path, query, headers (any case) and body in; headers and reply out. */
    private static final class Exchange {
        String method, path, query;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, String> out = new LinkedHashMap<>();
        byte[] body;
        OutputStream to;

        void reply(int status, String type, byte[] content) throws IOException {
            // Every reply carries the reason phrase OK below 300 and Status from 300 up, and
            // closes the connection afterwards, so no connection ever serves a second request.
            StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status < 300 ? " OK" : " Status") + "\r\n");
            if (type != null) out.put("Content-Type", type);
            out.put("Content-Length", "" + content.length);
            out.put("Connection", "close");
            for (Map.Entry<String, String> h : out.entrySet()) head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            to.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            if (status != 304 && !method.equals("HEAD")) to.write(content);
            to.flush();
        }
    }

    private void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            Exchange ex = new Exchange();
            // A request line without a target, and a path with a broken percent escape, throw
            // here, and the connection is closed with no reply. HTTP asks a server to answer an
            // invalid request line with 400 instead.
            String[] request = line(in).split(" ");
            ex.method = request[0];
            int q = request[1].indexOf('?');
            // URLDecoder turns a plus sign into a space, but in a URL path a plus is a literal
            // character.
            ex.path = URLDecoder.decode(q < 0 ? request[1] : request[1].substring(0, q), StandardCharsets.UTF_8);
            ex.query = q < 0 ? null : request[1].substring(q + 1);
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                ex.headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
            }
            // Only a Content-Length body is read. A request sent with Transfer-Encoding: chunked,
            // which an HTTP/1.1 server must be able to parse, is taken here as having an empty
            // body.
            ex.body = in.readNBytes(Integer.parseInt(ex.headers.getOrDefault("Content-Length", "0")));
            ex.to = s.getOutputStream();
            handle(ex);
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no request line
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("end of stream");
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private void handle(Exchange ex) throws IOException {
        try {
            String path = ex.path;
            Map<String, String> query = form(ex.query);
            String method = ex.method;
            if (path.startsWith("/license")) {
                licenceRequests.add(ex.body);
                ex.reply(403, "text/plain", "licence refused".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/rpc/") && method.equals("POST")) {
                rpc(ex);
            } else if (path.equals("/search") && method.equals("GET")) {
                sendJson(ex, 200, search(query));
            } else if (path.equals("/index.zip") && method.equals("GET")) {
                if (notModified(ex, started)) return;
                ex.out.put("Last-Modified", httpDate(started));
                ex.reply(200, "application/zip", indexZip());
            } else if (path.equals("/resumeinfo") && method.equals("POST")) {
                ex.reply(200, "application/x-www-form-urlencoded", keepAlive(form(body(ex))).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/customdata") && method.equals("GET")) {
                customData(ex, query);
            } else if (path.startsWith("/manifest/") && path.endsWith(".mpd")) {
                Catalog.Episode e = catalog.episodes.get(path.substring(10, path.length() - 4));
                if (e == null) ex.reply(404, "text/plain", new byte[0]);
                else ex.reply(200, "application/dash+xml", manifest(e).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/manifest/") && path.endsWith(".ism/Manifest")) {
                Catalog.Episode e = catalog.episodes.get(path.substring(10, path.length() - 13));
                if (e == null) ex.reply(404, "text/plain", new byte[0]);
                else ex.reply(200, "text/xml", smoothStreamingManifest(e).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/manifest/\\d+\\.ism/QualityLevels\\(64000\\)/Fragments\\(audio=\\d+\\)")
                    && catalog.episodes.containsKey(path.substring(10, path.indexOf(".ism/")))) {
                fragmentRequests.add(String.valueOf(ex.headers.get("X-Plugin")));
                ex.reply(200, "audio/mp4", fragment(1));
            } else if (path.startsWith("/media/") && path.endsWith(".mp4") && catalog.episodes.containsKey(path.substring(7, path.length() - 4))) {
                ex.reply(200, "audio/mp4", media(catalog.episodes.get(path.substring(7, path.length() - 4))));
            } else if (path.startsWith("/web/") && Files.isRegularFile(web.resolve(path.substring(5)).normalize())
                    && web.resolve(path.substring(5)).normalize().startsWith(web)) {
                ex.reply(200, "text/html; charset=utf-8", Files.readAllBytes(web.resolve(path.substring(5)).normalize()));
            } else if (path.startsWith("/plugin/") && PluginScripts.reply(path, base) != null) {
                ex.reply(200, path.endsWith(".js") ? "application/javascript" : "application/json",
                        PluginScripts.reply(path, base).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/ads/")) {
                String reply = ads.reply(method, path);
                if (reply == null) ex.reply(404, "text/plain", new byte[0]);
                else ex.reply(200, path.endsWith(".mpd") ? "application/dash+xml" : "application/json", reply.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                ex.reply(200, "image/png", image(path));
            } else {
                ex.reply(404, "text/plain", ("no such call: " + method + " " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            ex.reply(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- JSON-RPC 2.0 ----

    /** A JSON-RPC error entry; dialogMessage, when set, asks the app for a confirm dialog. */
    private static final class RpcError extends RuntimeException {
        final int code;
        final String dialogMessage;

        RpcError(int code, String message, String dialogMessage) {
            super(message);
            this.code = code;
            this.dialogMessage = dialogMessage;
        }
    }

    private void rpc(Exchange ex) throws IOException {
        Object parsed = Json.parse(body(ex));
        // A body that is not JSON, or a batch entry that is not an object, escapes as a
        // RuntimeException and becomes an HTTP 400 with plain text. JSON-RPC 2.0 answers these
        // with error objects -32700 and -32600. An empty batch gives [] here, where the spec gives
        // one Invalid Request error.
        List<?> calls = parsed instanceof List ? (List<?>) parsed : List.of(parsed);
        List<Object> out = new ArrayList<>();
        long changed;
        synchronized (this) {
            for (Object c : calls) {
                Map<?, ?> call = (Map<?, ?>) c;
                Map<?, ?> params = call.get("params") instanceof Map ? (Map<?, ?>) call.get("params") : Map.of();
                // Every call gets an entry, so a call without an id is answered with id null.
                // JSON-RPC 2.0 sends nothing back for such a notification.
                Map<String, Object> entry = Json.obj("jsonrpc", "2.0", "id", call.get("id"));
                try {
                    entry.put("result", call((String) call.get("method"), params));
                } catch (RpcError e) {
                    Map<String, Object> err = Json.obj("code", e.code, "message", e.getMessage());
                    if (e.dialogMessage != null) {
                        err.put("data", Json.obj("dialog", Json.obj("title", "エラー", "message", e.dialogMessage, "displayType", 1)));
                    }
                    entry.put("error", err);
                }
                out.add(entry);
            }
            changed = modified;
        }
        String type = ex.headers.get("X-Request-Type");
        if (type != null) {
            // This can answer a POST with 304. HTTP has recipients ignore If-Modified-Since on any
            // method but GET and HEAD.
            if (notModified(ex, changed)) return;
            ex.out.put("Last-Modified", httpDate(changed));
        }
        sendJson(ex, 200, parsed instanceof List ? out : out.get(0));
    }

    private Object call(String method, Map<?, ?> p) {
        switch (String.valueOf(method)) {
            case "userStatus": return Json.obj("result", member ? 1 : 0);
            case "title": return titleResult(title(p));
            case "episodeList": return episodeList(title(p), num(p, "sortType", 4));
            case "relatedContents": return related(title(p));
            case "favChange": return favChange(title(p), num(p, "action", 0));
            case "titleList": return titleList(str(p, "genreId"), num(p, "offset", 0), num(p, "limit", 50));
            case "genreList": return genreList(genre(str(p, "genreId")));
            case "resume": return resume(num(p, "isNextInfo", 0) == 1);
            case "videoFileList": return videoFileList(str(p, "videoEpisodeId"));
            default: throw new RpcError(-32601, "Method not found: " + method, null);
        }
    }

    private static String str(Map<?, ?> p, String key) {
        Object v = p.get(key);
        if (v == null) throw new RpcError(-32602, "Invalid params: " + key, null);
        return String.valueOf(v);
    }

    private static int num(Map<?, ?> p, String key, int def) {
        Object v = p.get(key);
        // A string that is not a number throws NumberFormatException, so the whole batch fails
        // with HTTP 400 instead of one -32602 entry.
        return v instanceof Number ? ((Number) v).intValue() : v == null ? def : Integer.parseInt(v.toString());
    }

    private Catalog.Title title(Map<?, ?> p) {
        Catalog.Title t = catalog.titles.get(str(p, "videoTitleId"));
        if (t == null) throw new RpcError(-32602, "no such title", "作品が見つかりません。");
        return t;
    }

    private Catalog.Genre genre(String id) {
        Catalog.Genre g = catalog.genres.get(id);
        if (g == null) throw new RpcError(-32602, "no such genre: " + id, null);
        return g;
    }

    /** The episode of the title watched last, or null. */
    private Catalog.Episode lastWatched(Catalog.Title t) {
        Catalog.Episode last = null;
        for (String id : history.keySet()) {
            Catalog.Episode e = catalog.episodes.get(id);
            if (e.title == t) last = e;
        }
        return last;
    }

    private Map<String, Object> contentItem(Catalog.Title t, Catalog.Episode e) {
        return Json.obj("videoTitleId", t.id, "videoTitleName", t.name,
                "titleThumbnail720pUrl", base + "/img/t" + t.id + ".png", "titleThumbnailUrl", base + "/img/t" + t.id + ".png",
                "episodeText", e == null ? "" : e.text, "episodeTitleName", e == null ? "" : e.name,
                "episodeId", e == null ? "" : e.id, "contentType", "title",
                "isDownloaded", 0, "isAnimeSong", t.animeSong, "ageLimitType", t.ageLimitType);
    }

    private Object titleResult(Catalog.Title t) {
        Catalog.Episode focus = lastWatched(t) != null ? lastWatched(t) : t.episodes.get(0);
        Map<String, Object> title = Json.obj("videoTitleId", t.id, "titleName", t.name,
                "titleNameUpper", t.name, "titleNameLower", "全" + t.episodes.size() + "話",
                "titleImageUrl", base + "/img/t" + t.id + ".png", "indexImageUrl", base + "/img/t" + t.id + ".png",
                "titleDetail", t.detail, "isDownloaded", 0, "isAnimeSong", t.animeSong, "ageLimitType", t.ageLimitType,
                "runningTime", t.runningTime, "quality", 3, "fav", favorites.contains(t.id) ? 1 : 0,
                "deliverType", t.deliverType, "episodeContents", Json.obj("videoEpisodeId", focus.id));
        return Json.obj("titleContents", Json.obj("title", title));
    }

    private Object episodeList(Catalog.Title t, int sortType) {
        List<Object> list = new ArrayList<>();
        for (Catalog.Episode e : t.episodes) {
            list.add(Json.obj("videoEpisodeId", e.id, "episodeName", e.name, "episodeText", e.text,
                    "thumbnailUrl", base + "/img/e" + e.id + ".png", "isDownloaded", 0, "isAnimeSong", t.animeSong));
        }
        Catalog.Episode last = lastWatched(t);
        Map<String, Object> title = Json.obj("videoTitleId", t.id, "episodeCount", t.episodes.size(),
                "focusEpisodeId", last != null ? last.id : t.episodes.isEmpty() ? "" : t.episodes.get(0).id,
                "playFromBeginningFlag", last == null ? 1 : 0,
                "episodeContents", Json.obj("sortType", sortType, "episodeList", list));
        return Json.obj("titleContents", Json.obj("title", title));
    }

    /** One category per genre of the title, holding the other titles of that genre. */
    private Object related(Catalog.Title t) {
        List<Object> categories = new ArrayList<>();
        for (String gid : t.genreIds) {
            List<Object> items = new ArrayList<>();
            for (Catalog.Title o : catalog.titlesOf(genre(gid))) {
                if (o != t) items.add(contentItem(o, null));
            }
            if (!items.isEmpty()) categories.add(Json.obj("categoryName", genre(gid).name, "relatedContents", items));
        }
        return Json.obj("relatedContentsCategory", categories);
    }

    /** action 1 adds, 2 removes; result 1 when my list changed, status 1 when the title is in it afterwards. */
    private Object favChange(Catalog.Title t, int action) {
        boolean had = favorites.contains(t.id);
        if (action == 1 && !had) favorites.add(0, t.id);
        else if (action == 2 && had) favorites.remove(t.id);
        else if (action != 1 && action != 2) throw new RpcError(-32602, "Invalid params: action", null);
        boolean has = favorites.contains(t.id);
        if (has != had) modified = Math.max(modified + 1, Instant.now().getEpochSecond());
        return Json.obj("result", has != had ? 1 : 0, "status", has ? 1 : 0);
    }

    private Object titleList(String genreId, int offset, int limit) {
        List<Map<String, Object>> all = new ArrayList<>();
        if (genreId.equals("mypage_02afav")) {
            for (String id : favorites) all.add(contentItem(catalog.titles.get(id), null));
        } else if (genreId.equals("mypage_01ahistory")) {
            List<String> seen = new ArrayList<>();
            List<String> ids = new ArrayList<>(history.keySet());
            for (int i = ids.size() - 1; i >= 0; i--) {
                Catalog.Episode e = catalog.episodes.get(ids.get(i));
                if (!seen.contains(e.title.id)) {
                    seen.add(e.title.id);
                    all.add(contentItem(e.title, e));
                }
            }
        } else if (!genreId.equals("mypage_03arental")) {
            for (Catalog.Title t : catalog.titlesOf(genre(genreId))) all.add(contentItem(t, null));
        }
        List<Map<String, Object>> page = all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
        return Json.obj("genreId", genreId, "totalCount", all.size(), "titleList", new ArrayList<>(page));
    }

    private Map<String, Object> genreEntry(Catalog.Genre g) {
        return Json.obj("genreId", g.id, "genreName", g.name, "parentGenreId", g.parentId,
                "existSubGenre", g.children.isEmpty() ? 0 : 1, "levels", catalog.level(g),
                "titleCount", catalog.titlesOf(g).size());
    }

    /** The genre with every genre below it in genreList. */
    private Object genreList(Catalog.Genre g) {
        Map<String, Object> r = genreEntry(g);
        List<Object> below = new ArrayList<>();
        List<Catalog.Genre> todo = new ArrayList<>(g.children);
        while (!todo.isEmpty()) {
            Catalog.Genre c = todo.remove(0);
            below.add(genreEntry(c));
            todo.addAll(c.children);
        }
        r.put("genreList", below);
        return r;
    }

    /** The episode watched last; with isNextInfo, the next episode once the last was watched to its end. */
    private Object resume(boolean next) {
        if (history.isEmpty()) return null;
        List<String> ids = new ArrayList<>(history.keySet());
        Catalog.Episode e = catalog.episodes.get(ids.get(ids.size() - 1));
        int at = e.title.episodes.indexOf(e);
        if (next && resumePoints.getOrDefault(e.id, 0L) >= (e.durationSec - 30) * 1000L && at + 1 < e.title.episodes.size()) {
            e = e.title.episodes.get(at + 1);
        }
        return Json.obj("type", 5, "videoTitleId", e.title.id, "videoEpisodeId", e.id,
                "imageUrl", base + "/img/e" + e.id + ".png", "title", e.title.name, "subtitle", e.text + " " + e.name);
    }

    /** Records the episode in the history and issues a one-time key for its custom data. */
    private Object videoFileList(String episodeId) {
        Catalog.Episode e = catalog.episodes.get(episodeId);
        if (e == null) throw new RpcError(-32602, "no such episode", "動画が見つかりません。");
        history.remove(e.id);
        history.put(e.id, Instant.now().toEpochMilli());
        modified = Math.max(modified + 1, Instant.now().getEpochSecond());
        String key = UUID.randomUUID().toString().replace("-", "");
        oneTimeKeys.put(key, e.id);
        Map<String, Object> quality = Json.obj("low", "低画質", "middle", "標準画質", "high", "高画質");
        return Json.obj("videoEpisodeId", e.id, "videoTitleId", e.title.id, "customData", "",
                "customDataUrl", base + "/customdata", "oneTimeKey", key,
                "resumePoint", resumePoints.getOrDefault(e.id, 0L), "titleText", e.title.name + " " + e.text,
                "keepAliveUrl", base + "/resumeinfo", "keepAliveInterval", 60,
                "thumbnailUrl", base + "/img/e" + e.id + ".png", "licenseUrl", base + "/license",
                "videoFileList", List.of(Json.obj("url", base + "/manifest/" + e.id + ".mpd", "quality", quality)));
    }

    // ---- other calls ----

    /** Free-word search over title names and readings and the names of the people in them. */
    private Object search(Map<String, String> q) {
        String key = q.get("searchKey");
        if (key == null || key.isEmpty()) return Json.obj("resultCd", "21");
        key = key.toLowerCase(Locale.ROOT);
        List<Object> works = new ArrayList<>();
        for (Catalog.Title t : catalog.titles.values()) {
            boolean hit = t.name.toLowerCase(Locale.ROOT).contains(key) || t.kana.contains(key);
            for (Catalog.Person p : catalog.people) {
                hit |= p.titleIds.contains(t.id) && (p.name.contains(key) || p.kana.contains(key));
            }
            if (hit) {
                works.add(Json.obj("workId", t.id, "workInfo", Json.obj("workTitle", t.name,
                        "mainKeyVisualPath", base + "/img/t" + t.id + ".png",
                        "workTypeList", List.of(t.animeSong == 1 ? "music" : "anime"))));
            }
        }
        int start = Math.min(Integer.parseInt(q.getOrDefault("start", "0")), works.size());
        int length = Integer.parseInt(q.getOrDefault("length", "300"));
        List<Object> page = new ArrayList<>(works.subList(start, Math.min(start + length, works.size())));
        return Json.obj("resultCd", works.isEmpty() ? "01" : "00", "data", Json.obj("count", works.size(), "workList", page));
    }

    /**
     * The search index: 17_title.tsv and one file per role of people. Each title stands once, in
     * 17_title.tsv: the index searches read its rows (index_type 1) and tell songs apart by the last
     * column (title_type); the free-word search and the suggestions read every title row.
     */
    private byte[] indexZip() throws IOException {
        StringBuilder titles = new StringBuilder();
        for (Catalog.Title t : catalog.titles.values()) {
            int[] ix = Catalog.indexOf(t.kana);
            String sub = t.episodes.isEmpty() ? "" : t.episodes.get(0).text;
            String row = String.join("\t", "" + ix[0], "" + ix[1], t.name, t.id,
                    base + "/img/t" + t.id + ".png", sub, t.payment, t.kana, "" + t.animeSong) + '\n';
            titles.append(row);
        }
        Map<String, StringBuilder> files = new LinkedHashMap<>();
        files.put("17_title.tsv", titles);
        for (Catalog.Person p : catalog.people) {
            int[] ix = Catalog.indexOf(p.kana);
            files.computeIfAbsent("17_" + p.role + ".tsv", k -> new StringBuilder())
                    .append(ix[0]).append('\t').append(ix[1]).append('\t').append(p.name).append('\t').append(p.kana).append('\n');
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, StringBuilder> f : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(f.getValue().toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Keep-alive and resume info form: stores resume_point for content_id and answers in the same form. */
    private synchronized String keepAlive(Map<String, String> f) {
        String id = f.getOrDefault("content_id", "");
        boolean known = catalog.episodes.containsKey(id);
        if (known && f.containsKey("resume_point")) resumePoints.put(id, Long.parseLong(f.get("resume_point")));
        return "type=" + enc(f.getOrDefault("type", "")) + "&version=" + enc(f.getOrDefault("version", ""))
                + "&number=" + enc(f.getOrDefault("number", "0")) + "&status=" + (known ? 0 : 1)
                + "&multidevice_state=1&play_flag=" + (known ? 1 : 0) + "&quit_send_flag=0";
    }

    /** The DRM custom data for a one-time key issued by videoFileList and the key id of its manifest. */
    private void customData(Exchange ex, Map<String, String> q) throws IOException {
        String episodeId;
        synchronized (this) {
            episodeId = oneTimeKeys.get(q.getOrDefault("oneTimeKey", ""));
        }
        if (episodeId == null || !keyId(episodeId).equalsIgnoreCase(q.getOrDefault("keyId", ""))) {
            ex.reply(403, "text/plain", "unknown key".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = Json.write(Json.obj("kid", keyId(episodeId), "contentId", episodeId, "issued", Instant.now().getEpochSecond()));
        sendJson(ex, 200, Json.obj("tokenInfo", Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8))));
    }

    private static String keyId(String episodeId) {
        return UUID.nameUUIDFromBytes(("kid:" + episodeId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private String manifest(Catalog.Episode e) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"static\""
                + " mediaPresentationDuration=\"PT" + e.durationSec + "S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">\n"
                + " <Period>\n  <AdaptationSet mimeType=\"audio/mp4\" contentType=\"audio\" lang=\"ja\">\n"
                + "   <ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\" cenc:default_KID=\"" + keyId(e.id) + "\"/>\n"
                + "   <ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"><cenc:pssh>" + widevinePssh(e.id) + "</cenc:pssh></ContentProtection>\n"
                + "   <Representation id=\"" + e.id + "\" bandwidth=\"64000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"" + RATE + "\">\n"
                + "    <BaseURL>" + base + "/media/" + e.id + ".mp4</BaseURL>\n"
                + "   </Representation>\n  </AdaptationSet>\n </Period>\n</MPD>\n";
    }

    /** The same stream as a clear Smooth Streaming presentation: one fragment (the stream's) a second. */
    private String smoothStreamingManifest(Catalog.Episode e) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" TimeScale=\"10000000\" Duration=\"" + e.durationSec * 10000000L + "\">\n"
                + " <StreamIndex Type=\"audio\" Language=\"ja\" Chunks=\"" + e.durationSec + "\" QualityLevels=\"1\" Url=\"QualityLevels({bitrate})/Fragments(audio={start time})\">\n"
                + "  <QualityLevel Index=\"0\" Bitrate=\"64000\" FourCC=\"AACL\" SamplingRate=\"" + RATE + "\" Channels=\"1\" BitsPerSample=\"16\""
                + " PacketSize=\"4\" AudioTag=\"255\" CodecPrivateData=\"1208\"/>\n"
                + "  <c t=\"0\" d=\"10000000\" r=\"" + e.durationSec + "\"/>\n </StreamIndex>\n</SmoothStreamingMedia>\n";
    }

    private static final int RATE = 44100;

    /** A Widevine pssh box carrying the episode's key id, base64. */
    private static String widevinePssh(String episodeId) {
        UUID kid = UUID.fromString(keyId(episodeId));
        byte[] data = java.nio.ByteBuffer.allocate(16).putLong(kid.getMostSignificantBits()).putLong(kid.getLeastSignificantBits()).array();
        return Base64.getEncoder().encodeToString(box("pssh", ints(0, 0xEDEF8BA9, 0x79D64ACE, 0xA3C827DC, 0xD51D21ED, data.length), data));
    }

    /**
     * An episode's stream: fragmented MP4, one AAC-LC mono track (init: ftyp + moov) and one
     * fragment of silent frames as long as the episode. The content is clear; the manifest asks for a licence.
     */
    private static byte[] media(Catalog.Episode e) {
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] esds = box("esds", ints(0), new byte[] {3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                5, 2, 0x12, 0x08, 6, 1, 2});
        byte[] mp4a = box("mp4a", new byte[6], new byte[] {0, 1}, ints(0, 0), new byte[] {0, 1, 0, 16}, ints(0, RATE << 16), esds);
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), mp4a), box("stts", ints(0, 0)), box("stsc", ints(0, 0)),
                box("stsz", ints(0, 0, 0)), box("stco", ints(0, 0)));
        byte[] minf = box("minf", box("smhd", ints(0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, RATE, 0, 0x55c40000)),
                box("hdlr", ints(0, 0), "soun".getBytes(StandardCharsets.US_ASCII), ints(0, 0, 0), new byte[1]), minf);
        byte[] trak = box("trak", box("tkhd", ints(7, 0, 0, 1, 0, 0, 0, 0, 0, 0x01000000), matrix, ints(0, 0)), mdia);
        byte[] moov = box("moov", box("mvhd", ints(0, 0, 0, RATE, 0, 0x10000, 0x01000000, 0, 0), matrix, ints(0, 0, 0, 0, 0, 0, 2)),
                trak, box("mvex", box("trex", ints(0, 1, 1, 0, 0, 0))));
        return concat(box("ftyp", "iso6".getBytes(StandardCharsets.US_ASCII), ints(0), "iso6dash".getBytes(StandardCharsets.US_ASCII)),
                moov, fragment(e.durationSec));
    }

    /** A fragment (moof + mdat) of silent frames lasting the given seconds: an episode's whole stream, or each Smooth Streaming fragment. */
    private static byte[] fragment(int seconds) {
        // a silent AAC-LC mono frame (1024 samples), repeated; its duration and size are the fragment's defaults
        byte[] frame = {0x01, 0x40, 0x20, 0x07};
        int count = seconds * RATE / 1024;
        byte[] samples = new byte[count * frame.length];
        for (int i = 0; i < samples.length; i++) samples[i] = frame[i % frame.length];
        byte[] moof = box("moof", box("mfhd", ints(0, 1)), box("traf", box("tfhd", ints(0x000018, 1, 1024, frame.length)),
                box("tfdt", ints(0, 0)), box("trun", ints(0x000001, count, 0))));
        // the samples follow the moof's end and the mdat header
        java.nio.ByteBuffer.wrap(moof).putInt(moof.length - 4, moof.length + 8);
        return concat(moof, box("mdat", samples));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(ints(8 + body.length), type.getBytes(StandardCharsets.US_ASCII), body);
    }

    private static byte[] ints(int... values) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(4 * values.length);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    /** A one-colour placeholder picture, its colour taken from the name. */
    private static byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.6f);
        for (int y = 0; y < 180; y++) {
            for (int x = 0; x < 320; x++) img.setRGB(x, y, c.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- HTTP helpers ----

    private static String httpDate(long epochSecond) {
        // RFC_1123_DATE_TIME writes a day below 10 with one digit, for example 3 rather than 03,
        // while HTTP's fixed date form always uses two digits.
        return HTTP_DATE.format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC));
    }

    /** Answers 304 when If-Modified-Since is not older than the data's last change. */
    private static boolean notModified(Exchange ex, long changed) throws IOException {
        String since = ex.headers.get("If-Modified-Since");
        if (since == null) return false;
        try {
            if (ZonedDateTime.parse(since.trim(), HTTP_DATE).toEpochSecond() < changed) return false;
        } catch (RuntimeException e) {
            return false;
        }
        ex.out.put("Last-Modified", httpDate(changed));
        ex.reply(304, null, new byte[0]);
        return true;
    }

    private static String body(Exchange ex) throws IOException {
        return new String(ex.body, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without an equals sign, or with an empty name, is dropped; the URL standard's
            // form parser keeps it with an empty value. When a name repeats, only its last value
            // is kept here, where that parser keeps them all.
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private void sendJson(Exchange ex, int status, Object value) throws IOException {
        ex.out.put("X-API-Userstatus", member ? "1" : "0");
        ex.reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }
}
