/*
 * Stand-in for the TI connector, a device that can't be had here. JDK only; run from the project root:
 *     java stubs/ConnectorStandIn.java 8443
 * HTTPS on 127.0.0.1 with the key stubs/keys/connector.p12. It demands a client certificate that
 * stubs/keys/connector-trust.p12 holds and Basic auth as user "alice" with password "wonderland", and
 * answers 401 to a wrong one. Otherwise it answers any path with 200 and a short text naming the path,
 * the client certificate's subject and the user. Port 0 takes a free port; the first line printed
 * names the address it listens on.
 */

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class ConnectorStandIn {

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load("stubs/keys/connector.p12"), STORE_PASSWORD);
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(load("stubs/keys/connector-trust.p12"));
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
                final SSLParameters parameters = sslContext.getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", exchange -> {
            final String subject = ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName();
            final byte[] body = String.format("path %s, client certificate %s, user %s%n",
                    exchange.getRequestURI().getPath(), subject, exchange.getPrincipal().getUsername())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }).setAuthenticator(new BasicAuthenticator("connector") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("alice") && password.equals("wonderland");
            }
        });
        server.start();
        System.out.println("listening on https://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static KeyStore load(String file) throws Exception {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(file))) {
            store.load(in, STORE_PASSWORD);
        }
        return store;
    }
}
