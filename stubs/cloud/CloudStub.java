/*
 * CloudStub: a local stand-in for the map cloud, which can't be had here.
 *
 * It answers the requests the app's cloud clients make (com.fenrovia.floormap.MapClient and the
 * engine's BuildingClient):
 *   POST /authMobile                      form username, password -> {"token":...} + Set-Cookie
 *   GET  /building/list                   cookie session           -> JSON array of buildings
 *   GET  /building/read/<id>              Authorization: <token>   -> one building + mapzipUpdateTime
 *   GET  /building/getMapzip?mapzip=<n>   cookie or token          -> the building folder as a zip
 * A missing or unknown cookie/token gets 302, which the clients read as "log in again".
 * Sign-in is not rebuilt: only the one account the stand-in was started with is accepted.
 *
 * Data: DATA_DIR holds one folder per building; the folder name is the building id. Each folder has a
 * building.properties (name, desc, upfloor, downfloor, pub, version) and the building's map files,
 * which are zipped on request (map files at the zip root, building.properties left out); a building
 * without map files is listed with no mapzip.
 *
 * Run: java stubs/cloud/CloudStub.java PORT DATA_DIR [USER PASSWORD]   (default account demo/demo;
 * PORT 0 picks a free port). It listens on 127.0.0.1 only and prints its base URL on the first line.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CloudStub {

    static final String COOKIE_NAME = "sid";
    // MapFragment.showLoginError keys on this exact text to offer sign-in again.
    static final String BAD_LOGIN = "Incorrect username or password!!";

    final File dataDir;
    final String user;
    final String password;
    // session id -> token issued with it; tokens alone authorize the engine's header requests
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final Set<String> tokens = ConcurrentHashMap.newKeySet();

    CloudStub(File dataDir, String user, String password) {
        this.dataDir = dataDir;
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: java stubs/cloud/CloudStub.java PORT DATA_DIR [USER PASSWORD]");
            System.exit(2);
        }
        File dataDir = new File(args[1]);
        if (!dataDir.isDirectory()) {
            System.err.println("not a folder: " + dataDir);
            System.exit(2);
        }
        CloudStub stub = args.length == 4 ? new CloudStub(dataDir, args[2], args[3])
                : new CloudStub(dataDir, "demo", "demo");

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/authMobile") && method.equals("POST")) {
                login(ex);
            } else if (path.equals("/building/list") && method.equals("GET")) {
                if (sessionToken(ex) == null) {
                    relogin(ex);
                } else {
                    StringBuilder sb = new StringBuilder("[");
                    for (File dir : buildingDirs()) {
                        if (sb.length() > 1) sb.append(',');
                        sb.append(buildingJson(dir, false));
                    }
                    send(ex, 200, "application/json; charset=utf-8", bytes(sb.append(']').toString()));
                }
            } else if (path.startsWith("/building/read/") && method.equals("GET")) {
                if (!tokenValid(ex)) {
                    relogin(ex);
                } else {
                    File dir = building(path.substring("/building/read/".length()));
                    if (dir == null) {
                        message(ex, 404, "no such building");
                    } else {
                        send(ex, 200, "application/json; charset=utf-8", bytes(buildingJson(dir, true)));
                    }
                }
            } else if (path.equals("/building/getMapzip") && method.equals("GET")) {
                if (sessionToken(ex) == null && !tokenValid(ex)) {
                    relogin(ex);
                } else {
                    String name = query(ex).get("mapzip");
                    File dir = name == null || !name.endsWith(".zip") ? null
                            : building(name.substring(0, name.length() - ".zip".length()));
                    if (dir == null) {
                        message(ex, 404, "no such map zip");
                    } else {
                        send(ex, 200, "application/zip", zip(dir));
                    }
                }
            } else {
                message(ex, 404, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            message(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    void login(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!user.equals(form.get("username")) || !password.equals(form.get("password"))) {
            message(ex, 401, BAD_LOGIN);
            return;
        }
        String sid = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        sessions.put(sid, token);
        tokens.add(token);
        // The client keeps this whole value and sends it back as its Cookie header, attributes included.
        ex.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + sid + "; Path=/; HttpOnly");
        send(ex, 200, "application/json; charset=utf-8", bytes("{\"token\":" + quote(token) + "}"));
    }

    /** The token of the session named by the request's cookie, or null when there is none. */
    String sessionToken(HttpExchange ex) {
        String cookie = header(ex, "Cookie");
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            part = part.trim();
            if (part.startsWith(COOKIE_NAME + "=")) {
                String token = sessions.get(part.substring(COOKIE_NAME.length() + 1));
                if (token != null) return token;
            }
        }
        return null;
    }

    /** Whether the request's Authorization header holds a token this stand-in issued. */
    boolean tokenValid(HttpExchange ex) {
        String token = header(ex, "Authorization");
        return token != null && tokens.contains(token);
    }

    void relogin(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().add("Location", "/authMobile");
        send(ex, 302, "text/plain; charset=utf-8", bytes("session expired, please log in"));
    }

    File[] buildingDirs() {
        File[] dirs = dataDir.listFiles(f -> new File(f, "building.properties").isFile());
        if (dirs == null) return new File[0];
        Arrays.sort(dirs);
        return dirs;
    }

    /** The folder of the building with this id, only if it is one of the data folder's buildings. */
    File building(String id) {
        for (File dir : buildingDirs()) {
            if (dir.getName().equals(id)) return dir;
        }
        return null;
    }

    String buildingJson(File dir, boolean withVersion) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(new File(dir, "building.properties")), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"_id\":").append(quote(dir.getName()));
        sb.append(",\"name\":").append(quote(p.getProperty("name", dir.getName())));
        sb.append(",\"desc\":").append(quote(p.getProperty("desc", "")));
        sb.append(",\"upfloor\":").append(Integer.parseInt(p.getProperty("upfloor", "0").trim()));
        sb.append(",\"downfloor\":").append(Integer.parseInt(p.getProperty("downfloor", "0").trim()));
        sb.append(",\"pub\":").append(Boolean.parseBoolean(p.getProperty("pub", "true").trim()));
        // Only a folder with map files beside building.properties has a map zip.
        if (dir.list().length > 1) {
            sb.append(",\"mapzip\":").append(quote(dir.getName() + ".zip"));
        }
        if (withVersion && p.getProperty("version") != null) {
            sb.append(",\"mapzipUpdateTime\":").append(quote(p.getProperty("version").trim()));
        }
        return sb.append('}').toString();
    }

    /** Zips the building folder's map files, relative to the folder, leaving out the metadata file. */
    byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            addToZip(zos, dir, "");
        }
        return out.toByteArray();
    }

    void addToZip(ZipOutputStream zos, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File f : children) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                // Directory entries are written too, so the extractor makes the sub-folders.
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
                addToZip(zos, f, name + "/");
            } else if (!name.equals("building.properties")) {
                zos.putNextEntry(new ZipEntry(name));
                Files.copy(f.toPath(), zos);
                zos.closeEntry();
            }
        }
    }

    static String header(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return parseForm(q == null ? "" : q);
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static void message(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "application/json; charset=utf-8", bytes("{\"message\":" + quote(text) + "}"));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
