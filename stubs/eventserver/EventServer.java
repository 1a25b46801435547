// Stands in for the event server (database updates, attendee accounts, files) that the app talks to
// through the base URL setting eb_api_base_url. A plain JDK HTTP server on 127.0.0.1; it answers
// from the data it is given (add... methods, or a data folder, see load()). Other stand-ins add
// endpoints with handle(pathPrefix, handler).
package eventserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class EventServer {

    /** Attendee account held by the server; fields are public so tests can check changes. */
    public static class Account {
        public final String username;
        public final String password;
        public final int attendeeId;
        public String firstName = "";
        public String lastName = "";
        public String pictureUrl = "";
        public List<String> permissions = new ArrayList<>();
        public String badgeCode;
        public boolean badgeActivated = true;
        public final Map<String, String> optIns = new ConcurrentHashMap<>();
        /** Serials of the tags the attendee chose. */
        public final List<String> tags = new ArrayList<>();

        public Account(String username, String password, int attendeeId) {
            this.username = username;
            this.password = password;
            this.attendeeId = attendeeId;
        }
    }

    private static final Pattern API = Pattern.compile("/api/v([12])/([^/]+)/(.*)");
    private static final Pattern JSON_PAIR = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

    private final HttpServer mServer;
    private final Map<String, TreeMap<Integer, File>> mDatabases = new ConcurrentHashMap<>();
    private final Map<String, String> mChangelists = new ConcurrentHashMap<>();
    private final Map<String, File> mFiles = new ConcurrentHashMap<>();
    private final Map<String, String> mMoved = new ConcurrentHashMap<>();
    private final Map<String, Account> mAccounts = new ConcurrentHashMap<>();
    private final Map<String, Account> mSessions = new ConcurrentHashMap<>();
    private final Map<String, String> mMagicLinks = new ConcurrentHashMap<>();
    private final Map<String, File> mAttendeeDatabases = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mGzipCache = new ConcurrentHashMap<>();
    private volatile int mMinBuild;

    public EventServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/api/", this::api);
        mServer.createContext("/files/", this::file);
        // the stops of the sample event database's audio tour play files/tour/stopN.wav
        for (int stop = 1; stop <= 4; stop++) {
            addFile("tour/stop" + stop + ".wav", tone(2 + stop));
        }
    }

    /** A WAV file (8 kHz, 8 bit, mono) of a 440 Hz tone of the given length, made here. */
    private static File tone(int seconds) throws IOException {
        int rate = 8000;
        int n = rate * seconds;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) {
            wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        File file = File.createTempFile("tone", ".wav");
        file.deleteOnExit();
        Files.write(file.toPath(), wav.array());
        return file;
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void handle(String pathPrefix, HttpHandler handler) {
        mServer.createContext(pathPrefix, handler);
    }

    // ---- data

    public void addDatabase(String pid, int version, File sqlite) {
        mDatabases.computeIfAbsent(pid, k -> new TreeMap<>()).put(version, sqlite);
        addFile("databases/" + pid + "/" + version + ".sqlite", sqlite);
    }

    /** The latest event database served for pid, or null. */
    public File getDatabase(String pid) {
        TreeMap<Integer, File> versions = mDatabases.get(pid);
        return versions == null || versions.isEmpty() ? null : versions.lastEntry().getValue();
    }

    /** SQL statements (separated by ";;;;;") that turn version fromVersion into the latest one. */
    public void addChangelist(String pid, int fromVersion, String sql) {
        mChangelists.put(pid + "/" + fromVersion, sql);
    }

    /** Apps with a lower build number are told to upgrade (error_code 4016). */
    public void setMinBuild(int build) {
        mMinBuild = build;
    }

    /** Served at files/path (documents, pictures). */
    public void addFile(String path, File file) {
        mFiles.put(path, file);
    }

    /** files/path answers 302 with Location files/target (a file moved on the server). */
    public void addMovedFile(String path, String target) {
        mMoved.put(path, target);
    }

    public Account addAccount(String username, String password, int attendeeId) {
        Account account = new Account(username, password, attendeeId);
        mAccounts.put(username, account);
        return account;
    }

    public void setAttendeeDatabase(String pid, File sqlite) {
        mAttendeeDatabases.put(pid, sqlite);
    }

    /** The token of the last magic link sent to email, or null. */
    public String getMagicLinkToken(String email) {
        for (Map.Entry<String, String> entry : mMagicLinks.entrySet()) {
            if (entry.getValue().equals(email)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Loads a data folder: databases/PID/VERSION.sqlite, changelists/PID/FROM.sql, attendees/PID.sqlite,
     * files/** and accounts.txt (lines "username:password:attendeeId:first:last:perm1,perm2").
     */
    public void load(File folder) throws IOException {
        File[] pids = new File(folder, "databases").listFiles();
        for (File pid : pids == null ? new File[0] : pids) {
            for (File db : pid.listFiles((d, n) -> n.endsWith(".sqlite"))) {
                addDatabase(pid.getName(), Integer.parseInt(db.getName().replace(".sqlite", "")), db);
            }
        }
        File[] lists = new File(folder, "changelists").listFiles();
        for (File pid : lists == null ? new File[0] : lists) {
            for (File sql : pid.listFiles((d, n) -> n.endsWith(".sql"))) {
                addChangelist(pid.getName(), Integer.parseInt(sql.getName().replace(".sql", "")),
                        new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8));
            }
        }
        File[] attendees = new File(folder, "attendees").listFiles((d, n) -> n.endsWith(".sqlite"));
        for (File db : attendees == null ? new File[0] : attendees) {
            setAttendeeDatabase(db.getName().replace(".sqlite", ""), db);
        }
        File files = new File(folder, "files");
        if (files.isDirectory()) {
            Files.walk(files.toPath()).filter(Files::isRegularFile).forEach(p ->
                    addFile(files.toPath().relativize(p).toString().replace(File.separatorChar, '/'), p.toFile()));
        }
        File accounts = new File(folder, "accounts.txt");
        if (accounts.exists()) {
            for (String line : Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split(":", -1);
                if (f.length >= 3 && !line.startsWith("#")) {
                    Account a = addAccount(f[0], f[1], Integer.parseInt(f[2].trim()));
                    a.firstName = f.length > 3 ? f[3] : "";
                    a.lastName = f.length > 4 ? f[4] : "";
                    if (f.length > 5 && !f[5].isEmpty()) {
                        a.permissions.addAll(java.util.Arrays.asList(f[5].split(",")));
                    }
                }
            }
        }
    }

    // ---- api

    private void api(HttpExchange ex) throws IOException {
        Matcher m = API.matcher(ex.getRequestURI().getPath());
        if (!m.matches()) {
            send(ex, 404, "{\"error_code\":4004}");
            return;
        }
        String pid = m.group(2);
        String call = m.group(3);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (m.group(1).equals("1")) {
            legacy(ex, pid, call, q);
            return;
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> body = "POST".equals(ex.getRequestMethod()) && !type.startsWith("multipart") ? json(read(ex.getRequestBody())) : new HashMap<>();
        Account account = mSessions.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""));
        switch (call) {
            case "database":
                databaseUpdate(ex, pid, q);
                return;
            case "attendee/login":
                Account a = mAccounts.get(String.valueOf(body.get("username")));
                if (a == null || !a.password.equals(body.get("password"))) {
                    send(ex, 401, "{\"error_code\":4010}");
                } else {
                    send(ex, 200, session(a, pid));
                }
                return;
            case "attendee/magic_link":
                String email = body.get("email");
                for (Account acc : mAccounts.values()) {
                    if (acc.username.equalsIgnoreCase(String.valueOf(email))) {
                        mMagicLinks.put(UUID.randomUUID().toString(), acc.username);
                        send(ex, 200, "{}");
                        return;
                    }
                }
                send(ex, 404, "{\"error_code\":4004}");
                return;
            case "attendee/passwordless":
                String username = mMagicLinks.remove(String.valueOf(body.get("token")));
                if (username == null) {
                    send(ex, 401, "{\"error_code\":4010}");
                } else {
                    send(ex, 200, session(mAccounts.get(username), pid));
                }
                return;
            default:
                break;
        }
        if (account == null) {
            send(ex, 401, "{\"error_code\":4010}");
            return;
        }
        switch (call) {
            case "attendee/logout":
                mSessions.values().remove(account);
                send(ex, 200, "{}");
                break;
            case "attendee/optin":
                account.optIns.putAll(body);
                send(ex, 200, "{}");
                break;
            case "attendee/profile":
                account.firstName = body.getOrDefault("first_name", account.firstName);
                account.lastName = body.getOrDefault("last_name", account.lastName);
                account.pictureUrl = body.getOrDefault("picture_url", account.pictureUrl);
                send(ex, 200, profile(account));
                break;
            case "attendee/photo":
                if (body.containsKey("url")) {
                    account.pictureUrl = body.get("url");
                } else {
                    // multipart body: the picture is between the part headers and the closing boundary
                    String multipart = read(ex.getRequestBody());
                    int start = multipart.indexOf("\r\n\r\n") + 4;
                    int end = multipart.lastIndexOf("\r\n--", multipart.length() - 4);
                    byte[] photo = multipart.substring(start, Math.max(start, end)).getBytes(StandardCharsets.ISO_8859_1);
                    File file = File.createTempFile("photo", ".jpg");
                    Files.write(file.toPath(), photo);
                    String path = "photos/" + account.attendeeId + "-" + System.currentTimeMillis() + ".jpg";
                    addFile(path, file);
                    account.pictureUrl = getBaseUrl() + "files/" + path;
                }
                send(ex, 200, profile(account));
                break;
            case "attendee/photo/remove":
                account.pictureUrl = "";
                send(ex, 200, "{}");
                break;
            case "attendee/tags":
                account.tags.clear();
                for (String tag : body.getOrDefault("tags", "").split(",")) {
                    if (!tag.isEmpty()) {
                        account.tags.add(tag);
                    }
                }
                send(ex, 200, "{}");
                break;
            case "attendee/badge":
                if (account.badgeCode != null && account.badgeCode.equals(body.get("code"))) {
                    account.badgeActivated = true;
                    send(ex, 200, "{\"attendee_id\":" + account.attendeeId + "}");
                } else {
                    send(ex, 400, "{\"error_code\":4022}");
                }
                break;
            case "attendee/database":
                File db = mAttendeeDatabases.get(pid);
                if (db == null) {
                    send(ex, 404, "{\"error_code\":4004}");
                } else {
                    sendFile(ex, db);
                }
                break;
            default:
                send(ex, 404, "{\"error_code\":4004}");
                break;
        }
    }

    private void databaseUpdate(HttpExchange ex, String pid, Map<String, String> q) throws IOException {
        int build = parse(q.get("build"));
        TreeMap<Integer, File> versions = mDatabases.get(pid);
        if (build < mMinBuild) {
            send(ex, 400, "{\"error_code\":4016}");
        } else if (versions == null || versions.isEmpty()) {
            send(ex, 404, "{\"error_code\":4004}");
        } else {
            int have = parse(q.get("db_version"));
            int latest = versions.lastKey();
            if (have >= latest) {
                send(ex, 200, "{\"type\":\"none\",\"content\":\"\"}");
            } else if (have > 0 && !Boolean.parseBoolean(q.get("full")) && mChangelists.containsKey(pid + "/" + have)) {
                send(ex, 200, "{\"type\":\"changelist\",\"content\":\"" + getBaseUrl() + "api/v1/" + pid + "/database/changelist?db_version=" + have + "\"}");
            } else {
                send(ex, 200, "{\"type\":\"sqlite\",\"content\":\"" + getBaseUrl() + "files/databases/" + pid + "/" + latest + ".sqlite\"}");
            }
        }
    }

    /** Legacy endpoint: database/status answers in plain text, database is the latest file. */
    private void legacy(HttpExchange ex, String pid, String call, Map<String, String> q) throws IOException {
        TreeMap<Integer, File> versions = mDatabases.get(pid);
        int have = parse(q.get("db_version"));
        String changelist = Boolean.parseBoolean(q.get("full")) ? null : mChangelists.get(pid + "/" + have);
        if (versions == null || versions.isEmpty()) {
            send(ex, 404, "not found");
        } else if (call.equals("database")) {
            sendFile(ex, versions.lastEntry().getValue());
        } else if (call.equals("database/changelist") && changelist != null) {
            send(ex, 200, changelist);
        } else if (call.equals("database/status")) {
            send(ex, 200, have >= versions.lastKey() ? "DO NOTHING" : changelist != null && have > 0 ? changelist : "FULL DOWNLOAD");
        } else {
            send(ex, 404, "not found");
        }
    }

    private String session(Account a, String pid) {
        String token = UUID.randomUUID().toString();
        mSessions.put(token, a);
        StringBuilder perms = new StringBuilder();
        for (String p : a.permissions) {
            perms.append(perms.length() == 0 ? "" : ",").append(quote(p));
        }
        File db = mAttendeeDatabases.get(pid);
        return "{\"token\":" + quote(token) + ",\"refresh\":" + quote(UUID.randomUUID().toString())
                + ",\"attendee_id\":" + (a.badgeActivated ? a.attendeeId : 0) + ",\"badge_activated\":" + a.badgeActivated
                + ",\"attendee_list_opt_out\":" + "false".equals(a.optIns.get("attendee_list"))
                + ",\"attendee_db_version\":" + quote(db == null ? "" : String.valueOf(db.lastModified()))
                + ",\"permissions\":[" + perms + "],\"profile\":" + profile(a) + "}";
    }

    private static String profile(Account a) {
        return "{\"first_name\":" + quote(a.firstName) + ",\"last_name\":" + quote(a.lastName)
                + ",\"picture_url\":" + quote(a.pictureUrl) + ",\"picture_big_url\":" + quote(a.pictureUrl) + "}";
    }

    // ---- files: ETag, conditional requests, Range, gzip + Content-MD5

    private void file(HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), "UTF-8");
        File file = mFiles.get(path);
        if (mMoved.containsKey(path)) {
            ex.getResponseHeaders().set("Location", getBaseUrl() + "files/" + mMoved.get(path));
            ex.sendResponseHeaders(302, -1);
            ex.close();
        } else if (file == null || !file.exists()) {
            send(ex, 404, "not found");
        } else {
            sendFile(ex, file);
        }
    }

    private void sendFile(HttpExchange ex, File file) throws IOException {
        byte[] raw = Files.readAllBytes(file.toPath());
        String etag = "\"" + hex(digest(raw)) + "\"";
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        long modified = file.lastModified() / 1000 * 1000;
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Last-Modified", http.format(new Date(modified)));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String noneMatch = ex.getRequestHeaders().getFirst("If-None-Match");
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        boolean notModified = noneMatch != null ? noneMatch.equals(etag) : since != null && notModifiedSince(http, since, modified);
        if (notModified) {
            ex.sendResponseHeaders(304, -1);
            ex.close();
            return;
        }
        byte[] body = raw;
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            body = mGzipCache.computeIfAbsent(etag, k -> gzip(raw));
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            ex.getResponseHeaders().set("Content-MD5", Base64.getEncoder().encodeToString(digest(body)));
        }
        int code = 200;
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= body.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length - from);
        if (!head) {
            OutputStream out = ex.getResponseBody();
            out.write(body, from, body.length - from);
            out.close();
        }
        ex.close();
    }

    private static boolean notModifiedSince(SimpleDateFormat http, String since, long modified) {
        try {
            return modified <= http.parse(since).getTime();
        } catch (Exception e) {
            return false;
        }
    }

    // ---- helpers

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** Flat JSON object to strings (the app sends flat objects). */
    private static Map<String, String> json(String text) {
        Map<String, String> values = new HashMap<>();
        String utf8 = new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        if (utf8.trim().startsWith("{")) {
            Matcher m = JSON_PAIR.matcher(utf8);
            while (m.find()) {
                values.put(m.group(1), m.group(3) != null ? m.group(3).replace("\\/", "/").replace("\\\"", "\"") : m.group(2));
            }
        }
        return values;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] gzip(byte[] raw) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(out);
            gz.write(raw);
            gz.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** java eventserver.EventServer PORT DATA_FOLDER */
    public static void main(String[] args) throws IOException {
        EventServer server = new EventServer(Integer.parseInt(args[0]));
        BotEndpoints.install(server);
        AnalyticsEndpoints.install(server);
        CatalogEndpoints.install(server);
        if (args.length > 1) {
            server.load(new File(args[1]));
        }
        server.start();
        System.out.println("event server on " + server.getBaseUrl());
    }
}
