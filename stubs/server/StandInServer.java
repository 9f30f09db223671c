/*
 * Stand-in for the servers the app talks to, which can't be had here. One small HTTP server on
 * 127.0.0.1:18080 plays the contents server (CMS: main list, content lists, info and pickup lists,
 * thumbnails, template zips), the notice RSS feed, the cloud-service server (CCS: services, folder
 * lists, files, authorization, the picking session, logout, user), the version-management JSON and
 * the service icons; an HTTPS server on 127.0.0.1:18443 plays the ATP device registration and token
 * servers. Its content comes from the data files in stubs/server/data (-Dstandin.data). The HTTPS
 * key is made at start and its certificate becomes the JVM's trust store (javax.net.ssl.trustStore).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StandInServer {
    public static final String BASE = "http://127.0.0.1:18080";
    private static StandInServer running;

    private final File data = new File(System.getProperty("standin.data", "stubs/server/data"));
    private HttpServer http;
    private HttpsServer https;
    /** ATP: client id → client secret, and the access tokens given out. */
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** CCS: services the user has signed in to, files being prepared, picking sessions (by id and by service). */
    private final Set<String> signedIn = ConcurrentHashMap.newKeySet();
    private final Set<String> prepared = ConcurrentHashMap.newKeySet();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Session> latestSession = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<String[]> failures = new ConcurrentLinkedQueue<>();

    private static final class Session {
        final String sid;
        int maxCount;
        List<File> picked;

        Session(String sid) {
            this.sid = sid;
        }
    }

    /** Starts the servers once for this JVM; later calls return the running one. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            StandInServer s = new StandInServer();
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
            s.http.createContext("/", s::handle);
            s.http.setExecutor(Executors.newCachedThreadPool(StandInServer::daemon));
            s.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 18443), 0);
            s.https.setHttpsConfigurator(new HttpsConfigurator(trustedKey().sslContext()));
            s.https.createContext("/oauth2/", s::handle);
            s.https.setExecutor(Executors.newCachedThreadPool(StandInServer::daemon));
            s.http.start();
            s.https.start();
            running = s;
        }
        return running;
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    }

    /** A self-signed key for 127.0.0.1, whose certificate is made the JVM's trust store. */
    private static HandshakeCertificates trustedKey() throws Exception {
        HeldCertificate key = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost").build();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("stand-in", key.certificate());
        File file = File.createTempFile("stand-in", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "stand-in".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return new HandshakeCertificates.Builder().heldCertificate(key).build();
    }

    /** The next request whose path starts with pathPrefix is answered with this status and body. */
    public void failNext(String pathPrefix, int status, String body) {
        failures.add(new String[] {pathPrefix, String.valueOf(status), body});
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            for (String[] f : failures) {
                if (path.startsWith(f[0]) && failures.remove(f)) {
                    send(ex, Integer.parseInt(f[1]), f[2]);
                    return;
                }
            }
            if (path.startsWith("/oauth2/")) {
                atp(ex, path);
            } else if (path.startsWith("/cms/")) {
                cms(ex, path.substring(5));
            } else if (path.startsWith("/ccs/")) {
                ccs(ex, path.substring(5).split("/"), query);
            } else if (path.startsWith("/notice/") || path.startsWith("/config/") || path.startsWith("/icons/")) {
                send(ex, 200, read(file(path.substring(1))));
            } else {
                send(ex, 404, "{}");
            }
        } catch (FileNotFoundException e) {
            send(ex, 404, "{\"code\":404,\"message\":" + JSONObject.quote(e.getMessage()) + "}");
        } catch (Exception e) {
            send(ex, 500, "{\"code\":500,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    // ---- ATP: device registration and access tokens ----

    private void atp(HttpExchange ex, String path) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/oauth2/register")) {
            String clientId = new JSONObject(body).getString("client_id");
            String secret = UUID.randomUUID().toString();
            clients.put(clientId, secret);
            send(ex, 200, new JSONObject().put("client_secret", secret).toString());
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] basic = auth == null || !auth.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        Map<String, String> request = form(body);
        if (!path.equals("/oauth2/token") || basic.length != 2 || !basic[1].equals(clients.get(basic[0]))
                || !"client_credentials".equals(request.get("grant_type"))) {
            send(ex, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(ex, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
                .put("expires_in", "3600").put("scope", request.get("scope")).toString());
    }

    // ---- CMS: lists, thumbnails and template zips ----

    private void cms(HttpExchange ex, String path) throws Exception {
        File templates = file("cms/templates");
        if (path.equals("contents")) {
            JSONArray list = new JSONArray();
            for (File category : children(templates)) {
                long size = 0;
                for (File t : children(category)) {
                    size += zip(new File(t, "template")).length;
                }
                list.put(new JSONObject().put("list_type", category.getName())
                        .put("list_url", BASE + "/cms/list/" + category.getName())
                        .put("update_time", time(newest(category))).put("size_jp", String.valueOf(size))
                        .put("size_other", String.valueOf(size)));
            }
            list.put(new JSONObject().put("list_type", "info").put("list_url", BASE + "/cms/list/info")
                    .put("update_time", time(file("notice/rss.xml").lastModified())));
            list.put(new JSONObject().put("list_type", "pickup").put("list_url", BASE + "/cms/list/pickup")
                    .put("update_time", time(file("cms/pickup.json").lastModified())));
            send(ex, 200, new JSONObject().put("content_list", list).toString());
        } else if (path.equals("list/info")) {
            send(ex, 200, new JSONObject().put("content_list", new JSONArray()
                    .put(new JSONObject().put("information_url", BASE + "/notice/rss.xml"))).toString());
        } else if (path.equals("list/pickup")) {
            send(ex, 200, read(file("cms/pickup.json")));
        } else if (path.startsWith("list/")) {
            JSONArray list = new JSONArray();
            for (File t : children(new File(templates, path.substring(5)))) {
                String at = t.getParentFile().getName() + "/" + t.getName();
                list.put(new JSONObject(new String(read(new File(t, "content.json")), StandardCharsets.UTF_8))
                        .put("content_aid", t.getName()).put("content_category", t.getParentFile().getName())
                        .put("thumbnail_url", BASE + "/cms/thumbnail/" + at + ".png")
                        .put("content_url", BASE + "/cms/zip/" + at + ".zip"));
            }
            send(ex, 200, new JSONObject().put("content_list", list).toString());
        } else if (path.startsWith("thumbnail/")) {
            send(ex, 200, read(new File(templates, strip(path.substring(10)) + "/template/thumbnail.png")));
        } else if (path.startsWith("zip/")) {
            send(ex, 200, zip(new File(templates, strip(path.substring(4)) + "/template")));
        } else {
            send(ex, 404, "{}");
        }
    }

    /** The template folder zipped as the app unpacks it: "template/..." with folder entries first. */
    private static byte[] zip(File template) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, template, "template/");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.closeEntry();
        for (File f : children(dir)) {
            if (f.isDirectory()) {
                addToZip(zip, f, name + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(name + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static long newest(File f) {
        long t = f.lastModified();
        for (File c : children(f)) {
            t = Math.max(t, newest(c));
        }
        return t;
    }

    /** The update_time format LibCMS parses: "yyyy-MM-dd' T'HH:mm:ssZZZZZ". */
    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd' T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis / 1000 * 1000));
    }

    // ---- CCS: cloud services ----

    private void ccs(HttpExchange ex, String[] p, Map<String, String> q) throws Exception {
        JSONObject config = new JSONObject(new String(read(file("ccs/services.json")), StandardCharsets.UTF_8));
        // Pages the browser opens: sign-in, the picker and the file downloads.
        if (p[0].equals("login")) {
            signedIn.add(p[1]);
            redirect(ex, q.get("callbackUrl") + "?status=200", "");
            return;
        } else if (p[0].equals("picker")) {
            sessions.get(p[1]).maxCount = Integer.parseInt(q.getOrDefault("maxItemCount", "1"));
            redirect(ex, BASE + "/ccs/pick/" + p[1], "");
            return;
        } else if (p[0].equals("pick")) {
            Session session = sessions.get(p[1]);
            List<File> files = images(new File(file("ccs/files"), session.sid), new ArrayList<>());
            session.picked = files.subList(0, Math.min(session.maxCount, files.size()));
            send(ex, 200, "<html><body>" + session.picked.size() + " photos picked</body></html>");
            return;
        } else if (p[0].equals("download")) {
            send(ex, 200, read(entry(p[1], p[2])));
            return;
        } else if (p[0].equals("signout")) {
            send(ex, 200, "<html><body>" + config.getJSONObject("signOut").getString(p[1]) + "</body></html>");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            send(ex, 401, "{\"code\":401,\"message\":\"no valid token\"}");
            return;
        }
        if (p.length == 1) {
            JSONArray services = config.getJSONArray("services");
            for (int i = 0; i < services.length(); i++) {
                JSONObject s = services.getJSONObject(i);
                s.put("icon", BASE + "/icons/" + s.getString("sid") + "/icon_s.png");
            }
            config.remove("users");
            config.remove("signOut");
            send(ex, 200, config.toString());
            return;
        }
        String sid = p[1];
        String action = p[2];
        if (action.equals("authorize")) {
            String body = "";
            if (sid.equals("000x")) {
                String id = UUID.randomUUID().toString();
                Session session = new Session(sid);
                sessions.put(id, session);
                latestSession.put(sid, session);
                body = new JSONObject().put("url", BASE + "/ccs/picker/" + id).toString();
            }
            redirect(ex, signedIn.contains(sid) ? q.get("callbackUrl") + "?status=200"
                    : BASE + "/ccs/login/" + sid + "?callbackUrl=" + URLEncoder.encode(q.get("callbackUrl"), "UTF-8"), body);
        } else if (action.equals("token")) {
            // Signed out of a service with a sign-out page, the answer is that page's URL, which the app shows.
            send(ex, 200, signedIn.remove(sid) && config.getJSONObject("signOut").has(sid)
                    ? new JSONObject().put("url", BASE + "/ccs/signout/" + sid).toString() : "{}");
        } else if (!signedIn.contains(sid)) {
            send(ex, 401, "{\"code\":401,\"message\":\"not signed in\"}");
        } else if (action.equals("user")) {
            send(ex, 200, new JSONObject().put("email", config.getJSONObject("users").getString(sid)).toString());
        } else if (action.equals("file")) {
            // The file is prepared on the first request (202) and offered on the next one.
            String key = sid + "/" + q.get("entryId");
            if (prepared.add(key)) {
                send(ex, 202, "{}");
            } else {
                send(ex, 200, new JSONObject().put("url", BASE + "/ccs/download/" + key).toString());
            }
        } else if (action.equals("list") && sid.equals("000x")) {
            // The latest session of the service: "picking" until the user has picked in the browser.
            Session session = latestSession.get(sid);
            boolean done = session != null && session.picked != null;
            JSONObject list = new JSONObject().put("status", done ? "done" : "picking")
                    .put("pollInterval", 1000).put("paging", new JSONObject());
            list.put("children", children(sid, done ? session.picked : new ArrayList<>()));
            send(ex, 200, list.toString());
        } else if (action.equals("list")) {
            File folder = entry(sid, q.getOrDefault("entryId", ""));
            List<File> all = children(folder);
            int count = Integer.parseInt(q.getOrDefault("count", "50"));
            int page = Integer.parseInt(q.getOrDefault("page", "1"));
            int from = Math.min((page - 1) * count, all.size());
            int to = Math.min(from + count, all.size());
            JSONObject paging = new JSONObject();
            if (to < all.size()) {
                paging.put("nextToken", String.valueOf(page + 1));
            }
            send(ex, 200, new JSONObject().put("paging", paging)
                    .put("children", children(sid, all.subList(from, to))).toString());
        } else {
            send(ex, 404, "{\"code\":404,\"message\":\"unknown\"}");
        }
    }

    /** Folder entries as the app reads them; an entry id is the path under the service, '/' as '~'. */
    private JSONArray children(String sid, List<File> files) throws Exception {
        String root = new File(file("ccs/files"), sid).getPath() + File.separator;
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray list = new JSONArray();
        for (File f : files) {
            String id = f.getPath().substring(root.length()).replace(File.separatorChar, '~');
            String mime = f.isDirectory() ? "application/vnd.folder" : URLConnection.guessContentTypeFromName(f.getName());
            list.put(new JSONObject().put("entryId", id).put("name", f.getName())
                    .put("mimeType", mime == null ? "application/octet-stream" : mime)
                    .put("hasChildren", f.isDirectory()).put("datetime", iso.format(new Date(f.lastModified())))
                    .put("thumbnail", new JSONArray().put(BASE + "/ccs/download/" + sid + "/" + id)));
        }
        return list;
    }

    private static List<File> images(File dir, List<File> out) {
        for (File f : children(dir)) {
            if (f.isDirectory()) {
                images(f, out);
            } else if (f.getName().endsWith(".jpg")) {
                out.add(f);
            }
        }
        return out;
    }

    private File entry(String sid, String entryId) throws IOException {
        String path = entryId.equals("root") ? "" : entryId.replace('~', '/');
        return file("ccs/files/" + sid + (path.isEmpty() ? "" : "/" + path));
    }

    // ---- plumbing ----

    private File file(String path) throws IOException {
        File f = new File(data, path).getCanonicalFile();
        if (!f.getPath().startsWith(data.getCanonicalPath()) || !f.exists()) {
            throw new FileNotFoundException("no such data file: " + path);
        }
        return f;
    }

    private static String strip(String name) {
        return name.substring(0, name.lastIndexOf('.'));
    }

    private static List<File> children(File dir) {
        File[] files = dir.listFiles();
        List<File> list = new ArrayList<>();
        if (files != null) {
            java.util.Arrays.sort(files);
            list.addAll(java.util.Arrays.asList(files));
        }
        return list;
    }

    private static byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void redirect(HttpExchange ex, String location, String body) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, body);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }
}
