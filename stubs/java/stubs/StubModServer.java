/*
 * Stand-in for the mod-list servers (ModList.OURS on raw.githubusercontent.com, ModList.COMMUNITY
 * on jakmods.dev) and GitHub's file hosts that ModList.allowedFile accepts. A small HTTPS server
 * of our own on 127.0.0.1:443, reached by the app's unchanged addresses through stubs/hosts
 * (-Djdk.net.hosts.file) and trusted through target/tls/truststore.p12 (-Djavax.net.ssl.trustStore);
 * its key, target/tls/server.p12 (alias "stub", password "changeit"), is made by the pom with keytool.
 * It serves only files put in its folder: https://<host>/<path> is <folder>/<host>/<path>, so the
 * lists and the files they name lie side by side; anything else is 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Serves a folder over HTTPS on 127.0.0.1:443, one subfolder per host name. */
public final class StubModServer {

    /** The key store the pom makes, relative to the project's folder (Maven's working folder). */
    static final File KEY_STORE = new File("target/tls/server.p12");
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;

    private StubModServer(HttpsServer server) {
        this.server = server;
    }

    /** Starts serving folder; port 443 needs root, as the addresses name no port. */
    public static StubModServer start(File folder) throws IOException {
        Path root = folder.getCanonicalFile().toPath();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", exchange -> {
            try {
                serve(root, exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return new StubModServer(server);
    }

    /** Stops at once; a request after this finds nothing listening. */
    public void stop() {
        server.stop(0);
    }

    private static void serve(Path root, HttpExchange exchange) throws IOException {
        // The Host header names the server asked, without its port.
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
        Path file = root.resolve(host).resolve(
                exchange.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
        // Only GET, and only a file inside the folder.
        if (!"GET".equals(exchange.getRequestMethod()) || host.isEmpty()
                || !file.startsWith(root.resolve(host)) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (InputStream in = new FileInputStream(file.toFile());
                OutputStream out = exchange.getResponseBody()) {
            in.transferTo(out);
        }
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("the stand-in's key store " + KEY_STORE + ": " + e, e);
        }
    }
}
