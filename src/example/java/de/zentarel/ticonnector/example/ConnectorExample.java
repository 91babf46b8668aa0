package de.zentarel.ticonnector.example;

import de.zentarel.ticonnector.TIConnectorConfiguration;
import de.zentarel.ticonnector.TIConnectorContext;
import de.zentarel.ticonnector.TiConnectorHttpClientProvider;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Optional;

import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sends one GET to a TI connector through the library's HTTP client:
 * ConnectorExample URL CONNECTOR_CERTIFICATE CLIENT_P12 CLIENT_P12_PASSWORD USER PASSWORD
 */
public class ConnectorExample {

    /**
     * A configuration as a caller of the library hands it in.
     */
    public static class Configuration implements TIConnectorConfiguration {

        private final URI uri;
        private final KeyStore trustedCertificates;
        @Nullable
        private final ClientCertificate clientCertificate;
        @Nullable
        private final UsernamePasswordCredentials credentials;

        public Configuration(URI uri, KeyStore trustedCertificates, @Nullable ClientCertificate clientCertificate, @Nullable UsernamePasswordCredentials credentials) {
            this.uri = uri;
            this.trustedCertificates = trustedCertificates;
            this.clientCertificate = clientCertificate;
            this.credentials = credentials;
        }

        @NotNull
        @Override
        public URI getUri() {
            return uri;
        }

        @NotNull
        @Override
        public Optional<String> getCardIccsn() {
            return Optional.empty();
        }

        @NotNull
        @Override
        public TIConnectorContext getContext() {
            return new TIConnectorContext("Mandant1", "ClientSystem1", "Workplace1", null);
        }

        @NotNull
        @Override
        public Optional<UsernamePasswordCredentials> getCredentials() {
            return Optional.ofNullable(credentials);
        }

        @NotNull
        @Override
        public Optional<ClientCertificate> getClientCertificate() {
            return Optional.ofNullable(clientCertificate);
        }

        @NotNull
        @Override
        public KeyStore getTrustedCertificates() {
            return trustedCertificates;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.err.println("usage: ConnectorExample URL CONNECTOR_CERTIFICATE CLIENT_P12 CLIENT_P12_PASSWORD USER PASSWORD");
            System.exit(2);
        }
        final Configuration configuration = new Configuration(URI.create(args[0]), trustStore(Path.of(args[1])),
                clientCertificate(Path.of(args[2]), args[3].toCharArray()),
                new UsernamePasswordCredentials(args[4], args[5].toCharArray()));
        final TiConnectorHttpClientProvider provider = new TiConnectorHttpClientProvider(false);

        System.out.println("useTLS: " + configuration.useTLS());
        final CloseableHttpClient client = provider.getHttpClient(configuration);
        client.execute(new HttpGet(configuration.getUri()), response -> {
            System.out.println("status: " + response.getCode());
            System.out.println("body: " + EntityUtils.toString(response.getEntity()));
            return null;
        });
        System.out.println("same client: " + (provider.getHttpClient(configuration) == client));
        client.close();
    }

    /**
     * A keystore that trusts the given certificate files.
     */
    @NotNull
    public static KeyStore trustStore(Path... certificates) throws Exception {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        for (Path certificate : certificates) {
            try (InputStream in = Files.newInputStream(certificate)) {
                store.setCertificateEntry(certificate.getFileName().toString(), CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
        }
        return store;
    }

    @NotNull
    public static TIConnectorConfiguration.ClientCertificate clientCertificate(Path pkcs12, char[] password) throws Exception {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(pkcs12)) {
            store.load(in, password);
        }
        return new TIConnectorConfiguration.ClientCertificate(store, password);
    }
}
