// Stand-in for the update server at updates.example, which can't be had here: it serves a folder
// of files (downloads/update.json, an APK) over HTTPS on this machine, with the certificate that
// build.sh makes in target/update-server.p12. The tests' JVM settings in pom.xml point
// updates.example at 127.0.0.1 (a hosts file) and trust that certificate.
// By hand, as root from the project folder: java stubs/server/updateserver/UpdateServer.java FOLDER [PORT]
package updateserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static HttpsServer start(Path folder, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("target/update-server.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path root = folder.toAbsolutePath().normalize();
        // The path names a file below the folder; the query (the manifest's ?t=) is ignored.
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("Serving " + args[0] + " over HTTPS");
    }
}
