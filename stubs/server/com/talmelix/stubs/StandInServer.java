package com.talmelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers (the account server's bootup, parameters, scripts and content
 * packages), run on this machine over HTTPS with a certificate made for the run. It serves the
 * files of a data folder by path: GET answers a file, PUT and POST store the body as that file,
 * DELETE removes it. Every request is recorded, headers included.
 */
public class StandInServer {
    public static final int PORT = 18443;

    /** One request as it arrived. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) return e.getValue().get(0);
            }
            return null;
        }
    }

    private final File dataDir;
    private final HttpsServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final ErasStandIn eras = new ErasStandIn(this);

    public StandInServer(File dataDir, int port) throws Exception {
        this.dataDir = dataDir;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        CallerServicesStandIn.install(server, dataDir, requests);
    }

    public static String baseUrl() {
        return "https://localhost:" + PORT + "/";
    }

    public File dataDir() {
        return dataDir;
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    /** Puts a data file in place, as the server's operator would. */
    public File put(String path, byte[] content) throws IOException {
        final File file = new File(dataDir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    public File put(String path, String content) throws IOException {
        return put(path, content.getBytes("UTF-8"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        final byte[] body = readAll(exchange.getRequestBody());
        requests.add(new Request(method, path, exchange.getRequestURI().getQuery(),
                exchange.getRequestHeaders(), body));
        if (eras.answer(exchange, method, path, body)) return;
        if (FirebaseTokenStandIn.answer(exchange, dataDir, method, path)) return;
        final File file = new File(dataDir, path);
        if (!file.getCanonicalPath().startsWith(dataDir.getCanonicalPath())) {
            send(exchange, 403, "text/plain", "Forbidden".getBytes("UTF-8"));
        } else if ("GET".equals(method)) {
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    send(exchange, 200, contentType(file.getName()), readAll(in));
                }
            } else {
                send(exchange, 404, "text/plain", ("Not found: " + path).getBytes("UTF-8"));
            }
        } else if ("PUT".equals(method) || "POST".equals(method)) {
            put(path, body);
            send(exchange, 200, "text/plain", ("Stored " + body.length + " bytes").getBytes("UTF-8"));
        } else if ("DELETE".equals(method)) {
            send(exchange, file.delete() ? 200 : 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 405, "text/plain", new byte[0]);
        }
    }

    static String contentType(String name) {
        if (name.endsWith(".js")) return "application/javascript";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".gz")) return "application/gzip";
        if (name.endsWith(".bz2")) return "application/x-bzip2";
        return "text/plain; charset=utf-8";
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A key pair and certificate for localhost, made by the JDK's keytool for this run. */
    private static SSLContext sslContext() throws Exception {
        final File dir = Files.createTempDirectory("stand-in-tls").toFile();
        final File store = new File(dir, "localhost.p12");
        final char[] pass = "stand-in".toCharArray();
        final String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        final Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(pass))
                .redirectErrorStream(true).start();
        final String output = new String(readAll(p.getInputStream()), "UTF-8");
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        final SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Runs the stand-in on its port, serving the given data folder, until killed. */
    public static void main(String[] args) throws Exception {
        final File data = new File(args.length > 0 ? args[0] : "stubs/data");
        new StandInServer(data, PORT).start();
        System.out.println("Stand-in server at " + baseUrl() + " serving " + data.getAbsolutePath());
    }
}
