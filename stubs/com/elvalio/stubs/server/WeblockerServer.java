package com.elvalio.stubs.server;

import com.facebook.login.FacebookSignInService;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN: a small replacement for the app's server ("weblocker"), which can't be had. It is an
 * HTTPS server on this machine that answers the JSON routes the app posts to under
 * https://<prefix>.appspot.com/rpc/json/<route> (WeblockerRoutes holds them and the data). It
 * keeps everything in memory for as long as it runs.
 *
 * The app's addresses are not changed: a run reaches this server through two JVM settings, which
 * the server fills in when it starts:
 *   -Djdk.net.hosts.file=FILE          it writes FILE, mapping the appspot names it serves (and
 *                                      localhost and this machine's name) to 127.0.0.1 (or to
 *                                      elvalio.stub.address), and the Graph API's host, which it
 *                                      serves from FacebookSignInService; in such a
 *                                      JVM every other name fails to resolve, so nothing reaches
 *                                      an outside address.
 *   -Djavax.net.ssl.trustStore=FILE    it writes FILE (JKS, password "changeit") holding the
 *                                      certificate it made at start with keytool, for the names
 *                                      above.
 * The JVM reads both names when it starts, so they must be fixed paths; the files may be written
 * later, before the first lookup and the first TLS connection. Without these settings the files go
 * to the folder elvalio.stub.dir (default target/weblocker) as hosts and truststore.jks, with
 * server.crt (PEM) beside them.
 *
 * Tests: with the two flags above in the JVM's arguments (surefire argLine), call
 * WeblockerServer.start() before the app's first request. It is once per JVM: a second call, from
 * any class loader, finds the running server and returns. The app's host names use port 443, so
 * the process must be allowed to bind it (root).
 *
 * Standalone:
 *   java -cp target/classes:<gson-2.8.5.jar> com.elvalio.stubs.server.WeblockerServer [port] [dir]
 * port defaults to 443 for root and 8443 otherwise (or -Delvalio.stub.port); it prints where it
 * listens and the flags an app JVM needs. curl reaches it with
 *   curl --cacert DIR/server.crt --resolve activity-tracking.appspot.com:PORT:127.0.0.1 \
 *        https://activity-tracking.appspot.com:PORT/rpc/json/account/create -d '{...}'
 */
public final class WeblockerServer {

    /** The host names of the two prefixes DeviceConfig chooses between (<prefix>.appspot.com). */
    public static final String[] HOST_NAMES = {
            "activity-tracking.appspot.com",
            "dev-dot-activity-tracking.appspot.com"
    };

    private static final String RUNNING_KEY = "elvalio.stub.running";
    /** The loopback address it listens on and maps the served names to (elvalio.stub.address). */
    private static final String ADDRESS = System.getProperty("elvalio.stub.address", "127.0.0.1");
    private static final String TRUST_STORE_PASSWORD = "changeit";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static WeblockerServer running;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final int port;
    private final File hostsFile;
    private final File trustStore;
    private final File certificateFile;

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("elvalio.stub.port", args[0]);
        }
        if (args.length > 1) {
            System.setProperty("elvalio.stub.dir", args[1]);
        }
        WeblockerServer server = startServer();
        String names = String.join(", ", HOST_NAMES);
        System.out.println("Weblocker replacement listening on https://" + ADDRESS + ":" + server.port + " for " + names);
        System.out.println("hosts file:  " + server.hostsFile.getAbsolutePath());
        System.out.println("trust store: " + server.trustStore.getAbsolutePath() + " (password " + TRUST_STORE_PASSWORD + ")");
        System.out.println("certificate: " + server.certificateFile.getAbsolutePath());
        System.out.println("start an app JVM with -Djdk.net.hosts.file=" + server.hostsFile.getAbsolutePath()
                + " -Djavax.net.ssl.trustStore=" + server.trustStore.getAbsolutePath());
        System.out.println("routes: POST https://" + HOST_NAMES[0] + (server.port == 443 ? "" : ":" + server.port)
                + "/rpc/json/<route>; stop with Ctrl-C");
    }

    /**
     * Starts the server once in this JVM, on elvalio.stub.port (443 for root, else 8443). Returns
     * at once when one already runs, whichever class loader started it.
     */
    public static synchronized void start() throws IOException {
        if (System.getProperty(RUNNING_KEY) == null) {
            startServer();
        }
    }

    /** Stops the server that this class started, if any. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.executor.shutdownNow();
            running = null;
            System.clearProperty(RUNNING_KEY);
        }
    }

    private static synchronized WeblockerServer startServer() throws IOException {
        boolean root = "root".equals(System.getProperty("user.name"));
        int port = Integer.getInteger("elvalio.stub.port", root ? 443 : 8443);
        File dir = new File(System.getProperty("elvalio.stub.dir", "target/weblocker"));
        running = new WeblockerServer(port, dir);
        System.setProperty(RUNNING_KEY, String.valueOf(port));
        return running;
    }

    private WeblockerServer(int port, File dir) throws IOException {
        this.port = port;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String hostsPath = System.getProperty("jdk.net.hosts.file");
        String trustPath = System.getProperty("javax.net.ssl.trustStore");
        hostsFile = hostsPath != null ? new File(hostsPath) : new File(dir, "hosts");
        trustStore = trustPath != null ? new File(trustPath) : new File(dir, "truststore.jks");
        certificateFile = new File(dir, "server.crt");

        char[] password = Long.toHexString(new SecureRandom().nextLong()).toCharArray();
        File keyStoreFile = new File(dir, "server.p12");
        makeKeyStore(keyStoreFile, password);

        SSLContext sslContext;
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(keyStoreFile);
            try {
                keyStore.load(in, password);
            } finally {
                in.close();
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers.getKeyManagers(), null, null);
            writeTrustFiles(keyStore.getCertificate("weblocker"));
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS setup failed: " + e, e);
        }
        writeHostsFile();

        final WeblockerRoutes routes = new WeblockerRoutes(new File(System.getProperty("elvalio.stub.defaults", "src/main/res/raw")));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ADDRESS), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(routes, exchange);
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /** Runs keytool for a new key pair whose certificate names every served host. */
    private static void makeKeyStore(File keyStoreFile, char[] password) throws IOException {
        if (keyStoreFile.exists() && !keyStoreFile.delete()) {
            throw new IOException("cannot replace " + keyStoreFile);
        }
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : HOST_NAMES) {
            san.append("dns:").append(host).append(',');
        }
        san.append("dns:").append(FacebookSignInService.GRAPH_HOST).append(',');
        san.append("dns:localhost,ip:127.0.0.1");
        File keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool");
        String pass = new String(password);
        ProcessBuilder builder = new ProcessBuilder(keytool.exists() ? keytool.getPath() : "keytool",
                "-genkeypair", "-alias", "weblocker", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOST_NAMES[0], "-ext", san.toString(),
                "-keystore", keyStoreFile.getPath(), "-storetype", "PKCS12",
                "-storepass", pass, "-keypass", pass);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        String output = new String(readAll(process.getInputStream()), UTF8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException("interrupted while running keytool", e);
        }
    }

    private void writeTrustFiles(Certificate certificate) throws IOException, GeneralSecurityException {
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("weblocker", certificate);
        File temp = new File(trustStore.getPath() + ".tmp");
        makeParent(trustStore);
        OutputStream out = new FileOutputStream(temp);
        try {
            trust.store(out, TRUST_STORE_PASSWORD.toCharArray());
        } finally {
            out.close();
        }
        Files.move(temp.toPath(), trustStore.toPath(), StandardCopyOption.REPLACE_EXISTING);

        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        Files.write(certificateFile.toPath(), pem.getBytes(UTF8));
    }

    private void writeHostsFile() throws IOException {
        StringBuilder hosts = new StringBuilder("# written by com.elvalio.stubs.server.WeblockerServer\n");
        hosts.append("127.0.0.1 localhost\n").append(ADDRESS);
        for (String host : HOST_NAMES) {
            hosts.append(' ').append(host);
        }
        hosts.append(' ').append(FacebookSignInService.GRAPH_HOST);
        hosts.append("\n::1 localhost\n");
        String machine = machineName();
        if (machine != null) {
            hosts.append("127.0.0.1 ").append(machine).append('\n');
        }
        makeParent(hostsFile);
        Files.write(hostsFile.toPath(), hosts.toString().getBytes(UTF8));
    }

    /** This machine's name, read without a name lookup (the lookup would go through the file). */
    private static String machineName() {
        File etcHostname = new File("/etc/hostname");
        try {
            if (etcHostname.isFile()) {
                String name = new String(Files.readAllBytes(etcHostname.toPath()), UTF8).trim();
                if (!name.isEmpty()) return name;
            }
        } catch (IOException e) {
            // fall back to the environment
        }
        String name = System.getenv("HOSTNAME");
        return name == null || name.trim().isEmpty() ? null : name.trim();
    }

    private static void makeParent(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
    }

    private static void serve(WeblockerRoutes routes, HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host != null && host.split(":")[0].equalsIgnoreCase(FacebookSignInService.GRAPH_HOST)) {
                readAll(exchange.getRequestBody());
                JsonObject answer = FacebookSignInService.graph(path, exchange.getRequestURI().getRawQuery());
                send(exchange, answer.has("error") ? 400 : 200, "application/json; charset=utf-8", answer.toString());
                return;
            }
            if ("GET".equals(exchange.getRequestMethod())) {
                String page = routes.page(path, exchange.getRequestURI().getQuery());
                if (page == null) {
                    send(exchange, 404, "text/plain", "not found: " + path);
                } else {
                    send(exchange, 200, "text/html; charset=utf-8", page);
                }
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith(WeblockerRoutes.PREFIX)) {
                send(exchange, 404, "text/plain", "not found: " + path);
                return;
            }
            String route = path.substring(WeblockerRoutes.PREFIX.length());
            if (!routes.has(route)) {
                send(exchange, 404, "text/plain", "no route: " + route);
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            JsonObject request;
            try {
                JsonElement parsed = body.length == 0 ? new JsonObject()
                        : new JsonParser().parse(new InputStreamReader(new java.io.ByteArrayInputStream(body), UTF8));
                if (!parsed.isJsonObject()) {
                    send(exchange, 400, "text/plain", "the body is not a JSON object");
                    return;
                }
                request = parsed.getAsJsonObject();
            } catch (JsonParseException e) {
                send(exchange, 400, "text/plain", "bad JSON: " + e.getMessage());
                return;
            }
            JsonObject reply = new JsonObject();
            reply.add("response", routes.handle(route, request, host));
            // Gson leaves out members that are null, as the app expects absent keys; a workout's
            // NaN goes back as the app's lenient writer sent it
            String json = new GsonBuilder().disableHtmlEscaping().serializeSpecialFloatingPointValues().create().toJson(reply);
            send(exchange, 200, "application/json; charset=utf-8", json);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", "server error: " + e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
