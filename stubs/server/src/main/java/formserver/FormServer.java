/*
 * Stand-in for the company's form server (not the real product), for running and testing the app
 * on this machine. HTTPS on 127.0.0.1 with a self-signed certificate for localhost made at start;
 * the trust store it writes is what the app's JVM gets as javax.net.ssl.trustStore. Serves, under
 * DIR (the app's fixed folder): the REST API (api/...), the XML-RPC endpoint (xmlrpc2.php), the SSO page
 * (ssoLogin.php) and uploaded media (media/...). Data: seed.json, kept in memory.
 *
 * Standalone: java formserver.FormServer PORT [WORKDIR]. In-process: FormServer.start(port, dir).
 */
package formserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FormServer {

    public static final String TRUST_STORE_PASSWORD = "changeit";
    public static final String TRUST_STORE_TYPE = "PKCS12";
    static final String DIR = "/exzact";

    private final HttpsServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Path trustStore;
    private final Store store;
    private final Rest rest;
    private final XmlRpc xmlRpc;

    private FormServer(int port, Path workDir, Path seed) throws Exception {
        Files.createDirectories(workDir);
        Keys.load(seed.toAbsolutePath().getParent().resolve("keys"));
        store = new Store(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        rest = new Rest(store);
        xmlRpc = new XmlRpc(store, rest);
        Path[] stores = certificate(workDir);
        Path keyStore = stores[0];
        trustStore = stores[1];
        KeyStore ks = KeyStore.getInstance(TRUST_STORE_TYPE);
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, TRUST_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, TRUST_STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext(DIR + "/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) seeded from stubs/server/seed.json. */
    public static FormServer start(int port, Path workDir) throws Exception {
        return start(port, workDir, findSeed());
    }

    public static FormServer start(int port, Path workDir, Path seed) throws Exception {
        return new FormServer(port, workDir, seed);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The app's server-name setting for this server. */
    public String serverName() {
        return "localhost:" + port();
    }

    /** PKCS12 trust store holding the server's certificate; password TRUST_STORE_PASSWORD. */
    public Path trustStore() {
        return trustStore;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The records the server keeps of a form (seeded and uploaded), as its feed sends them. */
    public List<JsonObject> records(long pageId) {
        synchronized (store) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject r : store.recordsOf(pageId)) out.add(Store.feedRecord(r));
            return out;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path workDir = args.length > 1 ? Paths.get(args[1])
                : Paths.get(System.getProperty("java.io.tmpdir"), "formserver-" + port);
        FormServer server = start(port, workDir);
        System.out.println("Form server stand-in on https://" + server.serverName() + DIR + "/");
        System.out.println("Trust store: " + server.trustStore() + " (type " + TRUST_STORE_TYPE
                + ", password " + TRUST_STORE_PASSWORD + ")");
        Thread.currentThread().join();
    }

    /** seed.json: the formserver.seed property, else stubs/server/seed.json above the working directory. */
    static Path findSeed() {
        String prop = System.getProperty("formserver.seed");
        if (prop != null) return Paths.get(prop);
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            if (Files.exists(dir.resolve("stubs/server/seed.json"))) return dir.resolve("stubs/server/seed.json");
            if (Files.exists(dir.resolve("seed.json"))) return dir.resolve("seed.json");
        }
        throw new IllegalStateException("seed.json not found; set -Dformserver.seed=PATH");
    }

    /**
     * The key store and trust store of this JVM's servers: made by the first one, reused by the others (the folder
     * is kept in a system property, seen from every class loader), since a JVM's default trust is read once.
     */
    private static synchronized Path[] certificate(Path workDir) throws IOException, InterruptedException {
        String dir = System.getProperty("formserver.certificates");
        if (dir == null) {
            makeCertificate(workDir.resolve("server.p12"), workDir.resolve("server.crt"), workDir.resolve("truststore.p12"));
            dir = workDir.toString();
            System.setProperty("formserver.certificates", dir);
        }
        return new Path[]{Paths.get(dir, "server.p12"), Paths.get(dir, "truststore.p12")};
    }

    /** A key pair and self-signed certificate for localhost (keytool), and a trust store with the certificate. */
    private static void makeCertificate(Path keyStore, Path cert, Path trustStore) throws IOException, InterruptedException {
        for (Path p : new Path[]{keyStore, cert, trustStore}) Files.deleteIfExists(p);
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String pw = TRUST_STORE_PASSWORD;
        keytool(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", TRUST_STORE_TYPE,
                "-keystore", keyStore.toString(), "-storepass", pw, "-keypass", pw);
        keytool(keytool, "-exportcert", "-rfc", "-alias", "localhost", "-keystore", keyStore.toString(),
                "-storepass", pw, "-file", cert.toString());
        keytool(keytool, "-importcert", "-noprompt", "-alias", "localhost", "-file", cert.toString(),
                "-storetype", TRUST_STORE_TYPE, "-keystore", trustStore.toString(), "-storepass", pw);
    }

    private static void keytool(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + Arrays.toString(command) + "\n" + out);
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().substring(DIR.length() + 1);
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            String baseUrl = "https://" + (host == null ? "localhost:" + port() : host) + DIR;
            if (path.startsWith("api/")) {
                Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                String text = new String(body, StandardCharsets.UTF_8);
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) form.putAll(parseForm(text));
                Rest.Reply reply = rest.handle(method, path.substring(4), form, text,
                        ex.getRequestHeaders().getFirst("Authorization"), baseUrl);
                if (reply.totalCount != null) ex.getResponseHeaders().add("Total-Count", String.valueOf(reply.totalCount));
                send(ex, reply.status, "application/json", reply.body.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("xmlrpc2.php") && method.equals("POST")) {
                send(ex, 200, "text/xml", xmlRpc.execute(body, baseUrl));
            } else if (path.equals("ssoLogin.php")) {
                sso(ex, method, new String(body, StandardCharsets.UTF_8));
            } else if (path.startsWith("media/") && method.equals("GET")) {
                byte[] data;
                synchronized (store) {
                    data = store.media.get(path.substring(6));
                }
                if (data == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, mediaType(path), data);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The SSO sign-in page: a form; a valid sign-in sets the ssoUserName and ssoToken cookies the app reads. */
    private void sso(HttpExchange ex, String method, String body) throws IOException {
        String message = "";
        if (method.equals("POST")) {
            Map<String, String> form = parseForm(body);
            Store.ApiError refusal = null;
            String token = null;
            String username = form.getOrDefault("username", "");
            synchronized (store) {
                com.google.gson.JsonObject u = store.user(username);
                if (u == null || !Store.str(u, "password").equals(form.get("password"))) {
                    refusal = new Store.ApiError(401, "error_description", "Invalid username/password combination");
                } else if (u.has("locked") && u.get("locked").getAsBoolean()) {
                    refusal = new Store.ApiError(401, "error_description", "Account is locked");
                } else {
                    token = store.issueSsoToken(u);
                    username = Store.str(u, "username");
                }
            }
            if (refusal == null) {
                String enc = StandardCharsets.UTF_8.name();
                ex.getResponseHeaders().add("Set-Cookie", "ssoUserName=" + URLEncoder.encode(username, enc) + "; Path=/");
                ex.getResponseHeaders().add("Set-Cookie", "ssoToken=" + URLEncoder.encode(token, enc) + "; Path=/");
                ex.getResponseHeaders().add("Set-Cookie", "ssoSession=" + Long.toHexString(System.nanoTime()) + "; Path=/");
                send(ex, 200, "text/html", ("<html><body><p>Signed in as " + escape(username)
                        + ".</p></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            message = "<p>" + escape(refusal.getMessage()) + "</p>";
        }
        String page = "<html><body><h3>Single sign-on</h3>" + message
                + "<form method='post' action='" + DIR + "/ssoLogin.php?login=1'>"
                + "<input name='username' placeholder='Username'/><input name='password' type='password' placeholder='Password'/>"
                + "<button type='submit'>Sign in</button></form></body></html>";
        send(ex, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String mediaType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
