package de.zentarel.ticonnector;

import static de.zentarel.ticonnector.example.ConnectorExample.clientCertificate;
import static de.zentarel.ticonnector.example.ConnectorExample.trustStore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.zentarel.ticonnector.example.ConnectorExample.Configuration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLHandshakeException;

import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the HTTP client job against the stand-in connector, started as the README starts it.
 */
class TiConnectorHttpClientProviderTest {

    private static final Path CONNECTOR_CERTIFICATE = Path.of("stubs/keys/connector.cer");

    private static Process connector;
    private static URI uri;

    @BeforeAll
    static void startConnector() throws Exception {
        connector = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ConnectorStandIn.java", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        final String line = new BufferedReader(new InputStreamReader(connector.getInputStream())).readLine();
        assertNotNull(line, "the stand-in connector did not start");
        uri = URI.create(line.substring(line.indexOf("https://")) + "cards");
    }

    @AfterAll
    static void stopConnector() {
        connector.destroy();
    }

    @Test
    void getsThroughClientCertificateAndBasicAuthAndCachesTheClient() throws Exception {
        final TiConnectorHttpClientProvider provider = new TiConnectorHttpClientProvider(false);
        final Configuration configuration = configuration(trustStore(CONNECTOR_CERTIFICATE), "wonderland");

        final CloseableHttpClient client = provider.getHttpClient(configuration);

        assertEquals("200 path /cards, client certificate CN=Practice Client,O=Connector Stand-In, user alice\n", get(client));
        assertSame(client, provider.getHttpClient(configuration(trustStore(CONNECTOR_CERTIFICATE), "wonderland")));
    }

    @Test
    void otherCredentialsGiveANewClientAndAWrongPasswordIsRefused() throws Exception {
        final TiConnectorHttpClientProvider provider = new TiConnectorHttpClientProvider(false);
        final CloseableHttpClient client = provider.getHttpClient(configuration(trustStore(CONNECTOR_CERTIFICATE), "wonderland"));

        final CloseableHttpClient other = provider.getHttpClient(configuration(trustStore(CONNECTOR_CERTIFICATE), "looking-glass"));

        assertNotSame(client, other);
        assertEquals("401", get(other).substring(0, 3));
    }

    @Test
    void bundledDevCertificatesAreTrustedInDevModeOnly() throws Exception {
        final Configuration configuration = configuration(trustStore(), "wonderland");

        assertEquals("200", get(new TiConnectorHttpClientProvider(true).getHttpClient(configuration)).substring(0, 3));
        assertThrows(SSLHandshakeException.class, () -> get(new TiConnectorHttpClientProvider(false).getHttpClient(configuration)));
    }

    @Test
    void aCertificateThatTheConfigurationDropsIsNoLongerTrusted() throws Exception {
        final TiConnectorHttpClientProvider provider = new TiConnectorHttpClientProvider(false);
        assertEquals("200", get(provider.getHttpClient(configuration(trustStore(CONNECTOR_CERTIFICATE), "wonderland"))).substring(0, 3));

        final CloseableHttpClient client = provider.getHttpClient(configuration(trustStore(), "wonderland"));

        assertThrows(SSLHandshakeException.class, () -> get(client));
    }

    private static Configuration configuration(KeyStore trusted, String password) throws Exception {
        return new Configuration(uri, trusted, clientCertificate(Path.of("stubs/keys/client.p12"), "changeit".toCharArray()),
                new UsernamePasswordCredentials("alice", password.toCharArray()));
    }

    private static String get(CloseableHttpClient client) throws Exception {
        return client.execute(new HttpGet(uri), response -> response.getCode() + " " + EntityUtils.toString(response.getEntity()));
    }
}
