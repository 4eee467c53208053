// StubServer: a local stand-in, for tests and local runs, for the outside servers the app talks to. It is NOT
// the real services. It plays the app's e-mail verification web server (www.notebooks-server.example), the
// Dropbox API v2 with its OAuth2 token endpoint (api.dropboxapi.com, content.dropboxapi.com) and the Google
// Drive v3 API (www.googleapis.com), doing the real work on plain files under a data folder.
//
// Run:   java stubs/server/stubserver/StubServer.java [dataDir]      (HTTPS on 127.0.0.1:443, routed by Host)
// Tests: StubServer s = StubServer.start(dataDir); ... s.stop();
// Clients: -Djdk.net.hosts.file=stubs/server/hosts -Djavax.net.ssl.trustStore=stubs/server/truststore.jks
//          -Djavax.net.ssl.trustStorePassword=changeit
// Properties: stubserver.keystore (default stubs/server/keystore.jks), stubserver.port (default 443). JDK only.
package stubserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.*;

public final class StubServer {
    static final String MAIL = "www.notebooks-server.example", DBX_API = "api.dropboxapi.com",
            DBX_CONTENT = "content.dropboxapi.com", GOOGLE = "www.googleapis.com";
    static final String FOLDER = "application/vnd.google-apps.folder";

    private final File data, dbxRoot, driveDir;
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Long> tokenExpiry = new HashMap<>();   // Dropbox access tokens issued here
    private final Map<String, Upload> uploads = new HashMap<>();     // Drive resumable upload sessions
    private final SecureRandom random = new SecureRandom();
    private final String appDataId;

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : System.getProperty("java.io.tmpdir") + "/stubserver-data");
        StubServer s = start(dir);
        System.out.println("StubServer on https://127.0.0.1:" + s.port() + " data in " + dir.getAbsolutePath());
    }

    public static StubServer start(File dataDir) throws IOException { return new StubServer(dataDir); }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    private StubServer(File dataDir) throws IOException {
        data = dataDir;
        dbxRoot = new File(data, "dropbox");
        driveDir = new File(data, "drive");
        dbxRoot.mkdirs();
        driveDir.mkdirs();
        appDataId = appDataFolder();
        char[] pw = "changeit".toCharArray();
        SSLContext ctx;
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "stubs/server/keystore.jks"))) {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(in, pw);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubserver.port", 443)), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    // ---------------------------------------------------------------- plumbing

    record Req(String method, String host, String path, Map<String, String> q, Headers h, byte[] body) {
        String header(String k) { return h.getFirst(k); }
        Map<?, ?> jsonBody() { return body.length == 0 ? Map.of() : (Map<?, ?>) parse(new String(body, StandardCharsets.UTF_8)); }
    }

    private void handle(HttpExchange ex) {
        try {
            Headers h = ex.getRequestHeaders();
            InputStream in = ex.getRequestBody();
            byte[] body = ("gzip".equalsIgnoreCase(h.getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in).readAllBytes();
            in.readAllBytes();   // the gzip reader stops before the chunked body's end: read it all before answering
            String override = h.getFirst("X-HTTP-Method-Override");   // google-http-client sends PATCH as POST + this
            Req r = new Req((override != null ? override : ex.getRequestMethod()).toUpperCase(Locale.ROOT),
                    String.valueOf(h.getFirst("Host")).toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", ""),
                    ex.getRequestURI().getPath(), form(ex.getRequestURI().getRawQuery()), h, body);
            synchronized (this) {
                switch (r.host()) {
                    case MAIL -> mail(ex, r);
                    case DBX_API, DBX_CONTENT -> dropbox(ex, r);
                    case GOOGLE -> drive(ex, r);
                    default -> send(ex, 421, "text/plain", bytes("No such host here: " + r.host()));
                }
            }
        } catch (Exception e) {   // IllegalArgumentException: a bad request, anything else: a bug here
            if (!(e instanceof IllegalArgumentException)) e.printStackTrace();
            try { send(ex, e instanceof IllegalArgumentException ? 400 : 500, "text/plain", bytes(String.valueOf(e))); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body, String... headers) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        for (int i = 0; i + 1 < headers.length; i += 2) ex.getResponseHeaders().set(headers[i], headers[i + 1]);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    static void sendJson(HttpExchange ex, int status, Object o) throws IOException {
        send(ex, status, "application/json; charset=utf-8", bytes(json(o)));
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length < 2 ? "" : URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        return m;
    }

    static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }
    static boolean blank(String s) { return s == null || s.isBlank(); }

    static Map<String, Object> obj(Object... kv) {   // ordered JSON object; null values are left out
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static byte[] digest(String alg, byte[] b) {
        try { return MessageDigest.getInstance(alg).digest(b); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    private String token(int n) { byte[] b = new byte[n]; random.nextBytes(b); return b64(b); }

    static void writeAtomically(File f, byte[] content) throws IOException {
        File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
        Files.write(tmp.toPath(), content);
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // ---------------------------------------------------------------- e-mail verification web server

    private void mail(HttpExchange ex, Req r) throws IOException {
        if (!r.path().equals("/webserver/nbookspswdreset.php")) { send(ex, 404, "text/plain", bytes("Not Found")); return; }
        String email = r.q().get("email"), key = r.q().get("key");
        if (!"emailVerify".equals(r.q().get("command")) || blank(email) || blank(key) || !email.contains("@")) {
            send(ex, 200, "text/html; charset=utf-8", bytes("FAILURE"));
            return;
        }
        File outbox = new File(data, "outbox");
        outbox.mkdirs();
        String base = email.replaceAll("[^A-Za-z0-9@._+-]", "_") + "-" + System.currentTimeMillis();
        File f = new File(outbox, base + ".txt");
        for (int i = 1; f.exists(); i++) f = new File(outbox, base + "-" + i + ".txt");
        writeAtomically(f, bytes("To: " + email + "\nSubject: Your e-mail verification key\nDate: " + Instant.now()
                + "\n\nYour verification key is: " + key + "\n"));
        send(ex, 200, "text/html; charset=utf-8", bytes("SUCCESS: verification key sent to " + email));
    }

    // ---------------------------------------------------------------- Dropbox API v2

    private void dropbox(HttpExchange ex, Req r) throws IOException {
        if (r.host().equals(DBX_API) && r.path().equals("/oauth2/token")) { dbxToken(ex, r); return; }
        boolean contentRoute = r.path().equals("/2/files/upload") || r.path().equals("/2/files/download");
        if (contentRoute != r.host().equals(DBX_CONTENT) || !"POST".equals(r.method())) {
            send(ex, 400, "text/plain", bytes("Error in call to API function \"" + r.path() + "\": no such route on " + r.host()));
            return;
        }
        String auth = String.valueOf(r.header("Authorization")), token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        // Dropbox answers 401 invalid_access_token to any token it never issued. Here only an
        // empty or non-Bearer Authorization fails. A token issued by dbxToken fails only after its
        // 14400 seconds, and that record is kept in memory, so once the server restarts the same
        // token passes again.
        String authError = token.isEmpty() ? "invalid_access_token"   // tokens not issued here are taken as valid
                : tokenExpiry.getOrDefault(token, Long.MAX_VALUE) < System.currentTimeMillis() ? "expired_access_token" : null;
        if (authError != null) { sendJson(ex, 401, obj("error_summary", authError + "/", "error", obj(".tag", authError))); return; }
        Map<?, ?> arg = (Map<?, ?>) parse(contentRoute ? r.header("Dropbox-API-Arg") : new String(r.body(), StandardCharsets.UTF_8));
        File f = dbxFile((String) arg.get("path"));
        switch (r.path()) {
            case "/2/files/upload" -> dbxUpload(ex, arg, f, r.body());
            case "/2/files/list_folder" -> {
                if (f == null || !f.isDirectory()) { dbxLookupError(ex, "path", f, "not_folder"); return; }
                List<Object> entries = new ArrayList<>();
                try (var walk = Files.walk(f.toPath(), Boolean.TRUE.equals(arg.get("recursive")) ? Integer.MAX_VALUE : 1)) {
                    // Dropbox lists entries whose names start with a dot; here they are left out,
                    // which also hides writeAtomically's temporary files.
                    for (Path k : walk.skip(1).filter(k -> !k.getFileName().toString().startsWith(".")).sorted().toList()) entries.add(dbxMeta(k.toFile()));
                }
                // Dropbox splits long listings, honours a limit argument and continues from the
                // cursor at list_folder/continue. Here every entry comes in one answer, limit is
                // never read and has_more is always false. The continue route falls to the 400
                // default, so the cursor can never be used.
                sendJson(ex, 200, obj("entries", entries, "cursor", "c" + b64(bytes(arg.get("path") + "\n" + System.currentTimeMillis())), "has_more", false));
            }
            case "/2/files/download", "/2/files/get_metadata", "/2/files/delete", "/2/files/delete_v2" -> {
                boolean download = contentRoute, delete = r.path().contains("delete");
                if (f == null || f.equals(dbxRoot) || !f.exists() || download && !f.isFile()) {
                    dbxLookupError(ex, delete ? "path_lookup" : "path", f, "not_file");
                    return;
                }
                Map<String, Object> meta = dbxMeta(f);
                if (download) send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()), "Dropbox-API-Result", json(meta));
                if (delete) deleteTree(f);
                if (!download) sendJson(ex, 200, r.path().endsWith("_v2") ? obj("metadata", meta) : meta);
            }
            default -> send(ex, 400, "text/plain", bytes("Error in call to API function \"" + r.path() + "\": not in this stand-in"));
        }
    }

    private void dbxUpload(HttpExchange ex, Map<?, ?> arg, File f, byte[] content) throws IOException {
        // Dropbox writes an update-mode upload only while the given rev is still the file's
        // current rev. Here the rev is never read, so update acts as overwrite, and autorename,
        // client_modified, mute and strict_conflict are ignored as well.
        Object mode = arg.get("mode");   // "add", "overwrite" or {".tag":"update","update":rev}
        String tag = mode instanceof Map<?, ?> m ? (String) m.get(".tag") : mode == null ? "add" : (String) mode;
        String conflict = f == null || f.equals(dbxRoot) ? null : f.isDirectory() ? "folder" : null;
        for (File p = f == null ? null : f.getParentFile(); conflict == null && p != null && !p.equals(dbxRoot); p = p.getParentFile()) {
            if (p.isFile()) conflict = "file_ancestor";
        }
        if (conflict == null && f != null && f.isFile() && "add".equals(tag)) {   // "add" never replaces other content
            if (Arrays.equals(Files.readAllBytes(f.toPath()), content)) { sendJson(ex, 200, dbxMeta(f)); return; }
            conflict = "file";
        }
        if (f == null || f.equals(dbxRoot) || conflict != null) {
            String reason = conflict == null ? "malformed_path" : "conflict";
            sendJson(ex, 409, obj("error_summary", "path/" + reason + "/" + (conflict == null ? "" : conflict + "/"), "error",
                    obj(".tag", "path", "reason", obj(".tag", reason, reason, conflict == null ? null : obj(".tag", conflict)), "upload_session_id", "none")));
            return;
        }
        f.getParentFile().mkdirs();
        writeAtomically(f, content);
        sendJson(ex, 200, dbxMeta(f));
    }

    private void dbxLookupError(HttpExchange ex, String tag, File f, String wrongKind) throws IOException {
        String why = f == null || f.equals(dbxRoot) ? "malformed_path" : !f.exists() ? "not_found" : wrongKind;
        sendJson(ex, 409, obj("error_summary", tag + "/" + why + "/", "error", obj(".tag", tag, tag, obj(".tag", why))));
    }

    /** Dropbox path ("" is the root, else "/a/b") to a file under dropbox/, matched case-insensitively; null if malformed. */
    private File dbxFile(String path) {
        if (path == null || !(path.isEmpty() || path.startsWith("/")) || path.endsWith("/") && path.length() > 1) return null;
        File f = dbxRoot;
        for (String part : path.length() <= 1 ? new String[0] : path.substring(1).split("/")) {
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.contains("\\")) return null;
            File match = new File(f, part);
            for (String n : Objects.requireNonNullElse(f.list(), new String[0])) if (n.equalsIgnoreCase(part)) match = new File(f, n);
            f = match;
        }
        return f;
    }

    private Map<String, Object> dbxMeta(File f) throws IOException {
        String display = "/" + dbxRoot.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        String lower = display.toLowerCase(Locale.ROOT), id = "id:" + b64(Arrays.copyOf(digest("SHA-256", bytes(lower)), 16));
        if (f.isDirectory()) return obj(".tag", "folder", "name", f.getName(), "path_lower", lower, "path_display", display, "id", id);
        byte[] content = Files.readAllBytes(f.toPath());
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();   // Dropbox content_hash: SHA-256 over 4 MiB block hashes
        for (int off = 0; off < content.length; off += 4 << 20) {
            blocks.write(digest("SHA-256", Arrays.copyOfRange(content, off, Math.min(content.length, off + (4 << 20)))));
        }
        String hash = HexFormat.of().formatHex(digest("SHA-256", blocks.toByteArray()));
        // Dropbox reports the client_modified an upload carried; here client_modified and
        // server_modified are both the file's last-modified time, cut to whole seconds.
        String time = Instant.ofEpochSecond(f.lastModified() / 1000).toString();
        return obj(".tag", "file", "name", f.getName(), "path_lower", lower, "path_display", display, "id", id,
                "client_modified", time, "server_modified", time, "rev", String.format("%012x", f.lastModified()) + hash.substring(0, 4),
                "size", content.length, "is_downloadable", true, "content_hash", hash);
    }

    static void deleteTree(File f) throws IOException {
        for (File k : Objects.requireNonNullElse(f.listFiles(), new File[0])) deleteTree(k);
        Files.deleteIfExists(f.toPath());
    }

    /** OAuth2 token endpoint: authorization_code (with a PKCE code_verifier) and refresh_token grants, by client_id. */
    private void dbxToken(HttpExchange ex, Req r) throws IOException {
        Map<String, String> p = form(new String(r.body(), StandardCharsets.UTF_8));
        String client = p.get("client_id"), grant = String.valueOf(p.get("grant_type")), verifier = p.get("code_verifier"), error = null;
        // Dropbox checks that the code is one it issued and that the code_verifier matches the
        // code_challenge sent when authorizing, and it validates refresh tokens. Here any
        // non-blank code with a verifier of the right form passes, and so does any non-blank
        // refresh_token.
        if (!"POST".equals(r.method()) || blank(client)) error = "invalid_request:POST with a client_id is needed (no app secrets here)";
        else if (grant.equals("authorization_code") && blank(p.get("code"))) error = "invalid_request:No code given";
        else if (grant.equals("authorization_code") && (verifier == null || !verifier.matches("[A-Za-z0-9._~-]{43,128}"))) error = "invalid_grant:invalid code_verifier";
        else if (grant.equals("refresh_token") && blank(p.get("refresh_token"))) error = "invalid_request:No refresh_token given";
        else if (!grant.equals("authorization_code") && !grant.equals("refresh_token")) error = "unsupported_grant_type:Unknown grant_type";
        if (error != null) { sendJson(ex, 400, obj("error", error.split(":")[0], "error_description", error.split(":", 2)[1])); return; }
        long expiresIn = 14400;
        String access = "sl.stub-" + token(24);
        tokenExpiry.put(access, System.currentTimeMillis() + expiresIn * 1000);
        // Dropbox reports the account that authorized the app; here uid and account_id come only
        // from a hash of client_id, so every sign-in with one app key gets the same account, and
        // all tokens reach the same dropbox folder.
        byte[] h = digest("SHA-256", bytes(client));   // one stable account per app key
        boolean code = grant.equals("authorization_code");
        sendJson(ex, 200, obj("access_token", access, "token_type", "bearer", "expires_in", expiresIn, "scope", p.get("scope"),
                "refresh_token", code ? "stub-refresh-" + token(24) : null,
                "uid", code ? String.valueOf(new java.math.BigInteger(1, Arrays.copyOf(h, 6)).longValue() + 1) : null,
                "account_id", code ? "dbid:AA" + b64(Arrays.copyOf(h, 25)).substring(0, 33) : null));
    }

    // ---------------------------------------------------------------- Google Drive v3

    record Upload(String fileId, Map<?, ?> meta, String type, long[] total, String fields, ByteArrayOutputStream buf) { }

    private void drive(HttpExchange ex, Req r) throws IOException {
        Matcher pm = Pattern.compile("(/upload)?/drive/v3/files(?:/([^/]+))?").matcher(r.path());
        if (!pm.matches()) { driveError(ex, 404, "notFound", "Not Found: " + r.path()); return; }
        boolean upload = pm.group(1) != null;
        String id = pm.group(2), m = r.method(), fields = r.q().get("fields");
        if (upload && r.q().containsKey("upload_id")) { resumableChunk(ex, r); return; }
        // Drive checks the bearer token; here any non-blank Authorization header is accepted, and
        // all callers share one set of files.
        if (blank(r.header("Authorization"))) { driveError(ex, 401, "required", "Login Required."); return; }
        if ("appdata".equals(id) || "appDataFolder".equals(id)) id = appDataId;
        Map<String, Object> meta = id == null ? null : loadMeta(id);
        if (id != null && meta == null) { driveError(ex, 404, "notFound", "File not found: " + id + "."); return; }
        boolean create = m.equals("POST") && id == null, update = m.equals("PATCH") && id != null;
        if (upload && (create || update)) {
            String type = String.valueOf(r.q().get("uploadType")), ct = r.header("Content-Type");
            Map<?, ?> body = Map.of();
            byte[] content = r.body();
            if (type.equals("resumable")) {
                String len = r.header("X-Upload-Content-Length"), uploadId = token(24);
                uploads.put(uploadId, new Upload(id, r.jsonBody(), r.header("X-Upload-Content-Type"),
                        new long[] {len == null ? -1 : Long.parseLong(len.trim())}, fields, new ByteArrayOutputStream()));
                send(ex, 200, null, new byte[0], "Location", "https://" + GOOGLE + r.path() + "?uploadType=resumable&upload_id=" + uploadId);
                return;
            } else if (type.equals("multipart")) {
                Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(ct));
                String[] parts = new String(r.body(), StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + (bm.find() ? bm.group(1) : "?")));
                if (parts.length < 3 || !parts[1].contains("\r\n\r\n") || !parts[2].contains("\r\n\r\n")) throw new IllegalArgumentException("bad multipart body");
                body = (Map<?, ?>) parse(parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4).trim());
                String head = parts[2].substring(0, parts[2].indexOf("\r\n\r\n")), media = parts[2].substring(head.length() + 4);
                Matcher tm = Pattern.compile("(?im)^content-type:\\s*(.+?)\\s*$").matcher(head);
                ct = tm.find() ? tm.group(1) : null;
                content = media.substring(0, media.length() - (media.endsWith("\r\n") ? 2 : 0)).getBytes(StandardCharsets.ISO_8859_1);
            } else if (!type.equals("media")) {
                throw new IllegalArgumentException("Invalid uploadType: " + type);
            }
            saveAndAnswer(ex, meta, body, content, ct, r.q(), fields);
        } else if (!upload && m.equals("GET") && id == null) {
            listFiles(ex, r);
        } else if (!upload && m.equals("GET") && "media".equals(r.q().get("alt"))) {
            // Drive also refuses alt=media for Google Docs editor files, which need export; here
            // only folders are refused, and any other stored content is served.
            if (FOLDER.equals(meta.get("mimeType"))) { driveError(ex, 403, "fileNotDownloadable", "Only files with binary content can be downloaded."); return; }
            byte[] content = Files.readAllBytes(new File(driveDir, id + ".bin").toPath());
            Matcher rm = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(r.header("Range")));
            int n = content.length, start = rm.matches() && Long.parseLong(rm.group(1)) < n ? Integer.parseInt(rm.group(1)) : -1;
            int end = start < 0 ? n - 1 : rm.group(2).isEmpty() ? n - 1 : (int) Math.min(Long.parseLong(rm.group(2)), n - 1);
            if (start < 0) send(ex, 200, (String) meta.get("mimeType"), content);   // no (satisfiable) Range: all of it
            else send(ex, 206, (String) meta.get("mimeType"), Arrays.copyOfRange(content, start, end + 1), "Content-Range", "bytes " + start + "-" + end + "/" + n);
        } else if (!upload && m.equals("GET")) {
            sendJson(ex, 200, pick(out(meta), fields, false));
        } else if (!upload && (create || update)) {
            saveAndAnswer(ex, meta, r.jsonBody(), null, null, r.q(), fields);
        } else if (!upload && m.equals("DELETE") && id != null) {
            if (id.equals(appDataId)) { driveError(ex, 403, "insufficientFilePermissions", "The appDataFolder cannot be deleted."); return; }
            deleteDriveFile(id);
            send(ex, 204, null, new byte[0]);
        } else {
            driveError(ex, 405, "methodNotAllowed", m + " is not allowed on " + r.path());
        }
    }

    private void resumableChunk(HttpExchange ex, Req r) throws IOException {
        Upload u = uploads.get(r.q().get("upload_id"));
        if (u == null) { driveError(ex, 404, "notFound", "No such upload session."); return; }
        Matcher cr = Pattern.compile("bytes (\\*|(\\d+)-\\d+)/(\\*|\\d+)").matcher(String.valueOf(r.header("Content-Range")));
        long start = cr.matches() && cr.group(2) != null ? Long.parseLong(cr.group(2)) : 0;
        if (cr.matches() && !cr.group(3).equals("*")) u.total()[0] = Long.parseLong(cr.group(3));
        else if (!cr.matches() && u.total()[0] < 0) u.total()[0] = r.body().length;
        if (start == u.buf().size()) u.buf().write(r.body());   // else: the client resends from the Range we report
        long got = u.buf().size();
        if (u.total()[0] < 0 || got < u.total()[0]) {
            send(ex, 308, null, new byte[0], got > 0 ? new String[] {"Range", "bytes=0-" + (got - 1)} : new String[0]);
            return;
        }
        uploads.remove(r.q().get("upload_id"));
        Map<String, Object> old = u.fileId() == null ? null : loadMeta(u.fileId());
        if (u.fileId() != null && old == null) { driveError(ex, 404, "notFound", "File not found: " + u.fileId() + "."); return; }
        saveAndAnswer(ex, old, u.meta(), u.buf().toByteArray(), u.type(), r.q(), u.fields());
    }

    private void listFiles(HttpExchange ex, Req r) throws IOException {
        // Drive answers search queries given in q; here any q is refused with 400, so a listing
        // always covers every file of the requested spaces.
        if (r.q().containsKey("q")) { driveError(ex, 400, "invalid", "The q parameter is not supported by this stand-in."); return; }
        List<String> spaces = Arrays.asList(r.q().getOrDefault("spaces", "drive").split("\\s*,\\s*"));
        List<Map<String, Object>> all = new ArrayList<>();
        for (File f : Objects.requireNonNullElse(driveDir.listFiles((d, n) -> n.endsWith(".json")), new File[0])) {
            Map<String, Object> stored = loadMeta(f.getName().substring(0, f.getName().length() - 5));
            if (stored == null || stored.get("id").equals(appDataId)) continue;
            Map<String, Object> m = out(stored);
            if (!Collections.disjoint(spaces, (List<?>) m.get("spaces"))) all.add(m);
        }
        // orderBy is never read; files always come oldest createdTime first, with ties broken by
        // id.
        all.sort(Comparator.comparing((Map<String, Object> m) -> (String) m.get("createdTime")).thenComparing(m -> (String) m.get("id")));
        String token = r.q().getOrDefault("pageToken", "p0");
        if (!token.matches("p\\d{1,9}")) { driveError(ex, 400, "invalid", "Invalid Value: pageToken"); return; }
        int size = Math.max(1, Math.min(1000, Integer.parseInt(r.q().getOrDefault("pageSize", "100"))));
        int from = Math.min(all.size(), Integer.parseInt(token.substring(1))), to = Math.min(all.size(), from + size);
        Map<String, Object> res = obj("kind", "drive#fileList", "nextPageToken", to < all.size() ? "p" + to : null,
                "incompleteSearch", false, "files", new ArrayList<>(all.subList(from, to)));
        sendJson(ex, 200, pick(res, r.q().get("fields"), true));
    }

    /** Creates (old == null) or updates a Drive file from request metadata and optional content, then answers with it. */
    private void saveAndAnswer(HttpExchange ex, Map<String, Object> old, Map<?, ?> body, byte[] content, String mediaType,
            Map<String, String> q, String fields) throws IOException {
        String now = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString();
        Map<String, Object> m = old != null ? old : obj("id", newId(), "name", "Untitled", "createdTime", now, "parents", List.of("root"));
        List<String> parents = new ArrayList<>();
        // Drive v3 refuses a parents field in an update body and takes only addParents and
        // removeParents there; here the body's parents replace the file's parents on update as
        // well as on create.
        for (Object p : body.get("parents") instanceof List<?> l ? l : (List<?>) m.get("parents")) parents.add(String.valueOf(p));
        if (q.containsKey("removeParents")) parents.removeAll(Arrays.asList(q.get("removeParents").split(",")));
        if (q.containsKey("addParents")) parents.addAll(Arrays.asList(q.get("addParents").split(",")));
        for (int i = 0; i < parents.size(); i++) {
            if (parents.get(i).equals("appDataFolder")) parents.set(i, appDataId);
            if (!parents.get(i).equals("root") && loadMeta(parents.get(i)) == null) { driveError(ex, 404, "notFound", "File not found: " + parents.get(i) + "."); return; }
        }
        m.put("parents", parents);
        // Drive also keeps properties, appProperties, starred, trashed and its other writable
        // fields; here only name, description and mimeType are taken from the body, and the rest
        // is dropped without error.
        for (String k : List.of("name", "description", "mimeType")) if (body.get(k) != null) m.put(k, body.get(k));
        if (m.get("mimeType") == null) m.put("mimeType", blank(mediaType) ? "application/octet-stream" : mediaType.split(";")[0].trim());
        if ((content != null || old == null) && !FOLDER.equals(m.get("mimeType"))) {
            byte[] c = content == null ? new byte[0] : content;
            writeAtomically(new File(driveDir, m.get("id") + ".bin"), c);
            m.put("size", String.valueOf(c.length));   // Drive sends int64 values as JSON strings
            m.put("md5Checksum", HexFormat.of().formatHex(digest("MD5", c)));
        }
        m.put("modifiedTime", now);
        writeAtomically(new File(driveDir, m.get("id") + ".json"), bytes(json(m)));
        sendJson(ex, 200, pick(out(m), fields, false));
    }

    private void deleteDriveFile(String id) throws IOException {
        for (File f : Objects.requireNonNullElse(driveDir.listFiles((d, n) -> n.endsWith(".json")), new File[0])) {
            Map<String, Object> m = loadMeta(f.getName().substring(0, f.getName().length() - 5));
            if (m != null && ((List<?>) m.get("parents")).contains(id)) deleteDriveFile((String) m.get("id"));
        }
        Files.deleteIfExists(new File(driveDir, id + ".json").toPath());
        Files.deleteIfExists(new File(driveDir, id + ".bin").toPath());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> loadMeta(String id) throws IOException {
        File f = new File(driveDir, id + ".json");
        return id.matches("[A-Za-z0-9_-]+") && f.isFile() ? (Map<String, Object>) parse(Files.readString(f.toPath())) : null;
    }

    private Map<String, Object> out(Map<String, Object> m) {
        Map<String, Object> o = obj("kind", "drive#file");
        o.putAll(m);
        o.put("spaces", List.of(m.get("id").equals(appDataId) || ((List<?>) m.get("parents")).contains(appDataId) ? "appDataFolder" : "drive"));
        o.put("trashed", false);
        return o;
    }

    private String newId() {
        String id;
        do { id = "1" + token(24); } while (new File(driveDir, id + ".json").exists());
        return id;
    }

    private String appDataFolder() throws IOException {
        File marker = new File(driveDir, "appDataFolder.id");
        if (marker.isFile()) return Files.readString(marker.toPath()).trim();
        String id = newId(), now = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString();
        writeAtomically(new File(driveDir, id + ".json"), bytes(json(obj("id", id, "name", "Application Data", "mimeType", FOLDER,
                "parents", List.of(), "createdTime", now, "modifiedTime", now))));
        writeAtomically(marker, bytes(id));
        return id;
    }

    private static void driveError(HttpExchange ex, int code, String reason, String message) throws IOException {
        sendJson(ex, code, obj("error", obj("code", code, "message", message,
                "errors", List.of(obj("domain", "global", "reason", reason, "message", message)))));
    }

    /** Drive's partial response: keeps what a fields spec such as "nextPageToken, files(id, name)" asks for. */
    static Object pick(Object v, String spec, boolean list) {
        if (spec == null) spec = list ? "kind,incompleteSearch,nextPageToken,files(kind,id,name,mimeType)" : "kind,id,name,mimeType";
        if (spec.trim().equals("*")) return v;
        if (v instanceof List<?> l) {
            List<Object> r = new ArrayList<>();
            for (Object o : l) r.add(pick(o, spec, false));
            return r;
        }
        if (!(v instanceof Map<?, ?> m)) return v;
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0, depth = 0, start = 0; i <= spec.length(); i++) {
            char c = i < spec.length() ? spec.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c != ',' || depth != 0) continue;
            String item = spec.substring(start, i).trim();
            start = i + 1;
            int cut = item.indexOf('(') >= 0 ? item.indexOf('(') : item.indexOf('/');
            String key = (cut < 0 ? item : item.substring(0, cut)).trim();
            String sub = cut < 0 ? "*" : item.charAt(cut) == '(' ? item.substring(cut + 1, item.lastIndexOf(')')) : item.substring(cut + 1);
            // Drive answers 400 for a field it does not know in the fields parameter; here unknown
            // keys, like keys with a null value, are simply left out of the answer.
            if (m.get(key) != null) r.put(key, pick(m.get(key), sub, false));
        }
        return r;
    }

    // ---------------------------------------------------------------- minimal JSON

    static String json(Object o) { StringBuilder b = new StringBuilder(); writeJson(b, o); return b.toString(); }

    private static void writeJson(StringBuilder b, Object o) {
        if (o instanceof String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));   // ASCII only: header-safe
                else b.append(c);
            }
            b.append('"');
        } else if (o instanceof Map<?, ?> || o instanceof Collection<?>) {
            boolean map = o instanceof Map<?, ?>;
            b.append(map ? '{' : '[');
            for (Object e : map ? ((Map<?, ?>) o).entrySet() : (Collection<?>) o) {
                if (b.charAt(b.length() - 1) != (map ? '{' : '[')) b.append(',');
                if (map) writeJson(b.append(json(String.valueOf(((Map.Entry<?, ?>) e).getKey()))).append(':'), ((Map.Entry<?, ?>) e).getValue());
                else writeJson(b, e);
            }
            b.append(map ? '}' : ']');
        } else {
            b.append(o);   // null, Boolean, Number
        }
    }

    static Object parse(String s) {
        if (s == null) throw new IllegalArgumentException("no JSON given");
        int[] p = {0};
        try {
            Object v = parseValue(s, p);
            if (skipWs(s, p) == s.length()) return v;
        } catch (IndexOutOfBoundsException | NumberFormatException | ClassCastException e) {
            // reported below
        }
        throw new IllegalArgumentException("bad JSON near position " + p[0]);
    }

    private static int skipWs(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
        return p[0];
    }

    private static Object parseValue(String s, int[] p) {
        char c = s.charAt(skipWs(s, p));
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            char close = c == '{' ? '}' : ']', d = ',';
            p[0]++;
            if (s.charAt(skipWs(s, p)) == close) d = s.charAt(p[0]++);
            while (d == ',') {
                if (c == '[') l.add(parseValue(s, p));
                else {
                    String k = (String) parseValue(s, p);
                    if (s.charAt(skipWs(s, p)) != ':') throw new IllegalArgumentException("bad JSON object near " + p[0]);
                    p[0]++;
                    m.put(k, parseValue(s, p));
                }
                d = s.charAt(skipWs(s, p));
                p[0]++;
            }
            if (d != close) throw new IllegalArgumentException("bad JSON near " + (p[0] - 1));
            return c == '{' ? m : l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (p[0]++; s.charAt(p[0]) != '"'; p[0]++) {
                char e = s.charAt(p[0]);
                if (e == '\\') {
                    e = s.charAt(++p[0]);
                    if (e == 'u') { b.append((char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16)); p[0] += 4; continue; }
                    e = switch (e) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> e; };
                }
                b.append(e);
            }
            p[0]++;
            return b.toString();
        }
        int start = p[0];
        while (p[0] < s.length() && "{}[],: \t\r\n\"".indexOf(s.charAt(p[0])) < 0) p[0]++;
        String w = s.substring(start, p[0]);
        if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
        if (w.equals("null")) return null;
        if (w.matches("-?\\d{1,18}")) return Long.parseLong(w);
        if (w.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) return Double.parseDouble(w);
        throw new IllegalArgumentException("bad JSON value: " + w);
    }
}
