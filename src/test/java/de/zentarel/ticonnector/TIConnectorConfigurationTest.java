package de.zentarel.ticonnector;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zentarel.ticonnector.example.ConnectorExample.Configuration;

import java.net.URI;

import org.junit.jupiter.api.Test;

class TIConnectorConfigurationTest {

    @Test
    void useTlsOnlyForHttps() {
        assertTrue(useTLS("https://127.0.0.1:8443/"));
        assertFalse(useTLS("http://127.0.0.1:8080/"));
        assertFalse(useTLS(""));
    }

    private static boolean useTLS(String uri) {
        return new Configuration(URI.create(uri), null, null, null).useTLS();
    }
}
