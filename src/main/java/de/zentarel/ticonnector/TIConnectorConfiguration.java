package de.zentarel.ticonnector;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.util.Optional;

import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.jetbrains.annotations.NotNull;

public interface TIConnectorConfiguration {

    /**
     * Groups a client certificate with the password of its private key,
     * so both are always handed over together.
     */
    class ClientCertificate {

        private final KeyStore clientCertificate;
        private final char[] privateKeyPassword;

        public ClientCertificate(KeyStore clientCertificate, char[] privateKeyPassword) {
            this.clientCertificate = clientCertificate;
            this.privateKeyPassword = privateKeyPassword;
        }

        @NotNull
        public KeyStore getClientCertificate() {
            return clientCertificate;
        }

        @NotNull
        public char[] getPrivateKeyPassword() {
            return privateKeyPassword;
        }
    }

    /**
     * cannot be null, it may be empty, a empty uri must be a uri that nobody uses
     *
     * @return uri
     */
    @NotNull
    URI getUri();

    default boolean useTLS() {
        try {
            URI uri = getUri();
            URL url = uri.toURL();
            final String protocol = url.getProtocol();
            return protocol.equalsIgnoreCase("https");
        } catch (MalformedURLException | IllegalArgumentException ex) {
            // could not find protocol!
            return false;
        }
    }

    /**
     * this connector is a representation of container with smart cards, this method allows to link to the right smartcard
     *
     * @return iccsn
     */
    @NotNull
    Optional<String> getCardIccsn();

    /**
     * context to the underlying connector. a connector only knows certain contexts
     *
     * @return context
     */
    @NotNull
    TIConnectorContext getContext();

    /**
     * credentials are optional.
     *
     * @return if present, username and password will be filled into a base authentication
     */
    @NotNull
    Optional<UsernamePasswordCredentials> getCredentials();

    /**
     * if present, the certificate will be used to authenticate the connection
     *
     * @return the certificate if present
     */
    @NotNull
    Optional<ClientCertificate> getClientCertificate();

    /**
     * Get known certificates
     *
     * @return keystore maintaining certificates
     */
    @NotNull
    KeyStore getTrustedCertificates();
}
