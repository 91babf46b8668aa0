/*
 * Builds and caches a single Apache HttpClient whose TLS trust comes from a PKCS12 keystore. The
 * constructor seeds that keystore with X.509 certificates from the "/ticerts/" resources, and also
 * from "/dev_ticerts/" in dev mode. getHttpClient adds the configuration's trusted certificates
 * under a "custom_" alias prefix. It fingerprints the configuration's keystores, URI and
 * credentials, and rebuilds the client only when no client exists yet or a fingerprint differs
 * from the last build; otherwise it returns the cached instance. The keystore, the cached client
 * and both fingerprints are shared mutable state, changed only inside the synchronized
 * getHttpClient after construction.
 */
package de.zentarel.ticonnector;

import com.google.common.hash.Hashing;

import de.zentarel.ticonnector.utils.ResourceEnumerator;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.HostnameVerificationPolicy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages certificates for http clients. The certificates bundled as resources are loaded once
 * into a keystore.<br>
 * The only dynamic part of the keystore are the additional certificates that come from the configurations.
 * The Httpclient is cached and only rebuilt when the certificates or the configuration change.
 */
public class TiConnectorHttpClientProvider {

    @NotNull
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Holds the bundled certificates under their file names, plus "custom_"-prefixed copies of the
     * current configuration's trusted certificates, which are replaced on every rebuild.
     */
    private final KeyStore keyStore;
    /**
     * Stays null until the first getHttpClient call; on each rebuild the previous instance is
     * closed and replaced.
     */
    @Nullable
    private CloseableHttpClient client = null;
    /**
     * Concatenated certificate digests of the keystores used for the current client, compared in
     * getHttpClient to detect changed certificates.
     */
    @NotNull
    private String lastKeystoreHash = "";
    /**
     * Digest of the URI and credentials used for the current client, compared in getHttpClient to
     * detect a changed configuration.
     */
    @NotNull
    private String lastConfigurationHash = "";

    /**
     * Only KeyStore.getInstance can throw out of the constructor; every later failure is caught
     * and logged, so a provider may start with fewer certificates than are bundled.
     */
    public TiConnectorHttpClientProvider(boolean devMode) throws KeyStoreException {
        keyStore = KeyStore.getInstance("PKCS12");
        try {
            // Loading with a null stream initialises an empty keystore, which must happen before
            // setCertificateEntry can be called on it.
            keyStore.load(null, "1234".toCharArray());
            final CertificateFactory factory = CertificateFactory.getInstance("X.509");

            // Subdirectories are skipped and every other file is parsed as one certificate; a file
            // that fails to parse is logged and the loop moves on to the next.
            try (ResourceEnumerator enumerator = ResourceEnumerator.findResources("/ticerts/")) {
                for (Path path : enumerator.getFiles()) {
                    if (Files.isDirectory(path)) {
                        continue;
                    }

                    LoggerFactory.getLogger(getClass()).info("Loading ti-certs " + path.getFileName());
                    try (InputStream s = Files.newInputStream(path)) {
                        final X509Certificate certificate = (X509Certificate) factory.generateCertificate(s);
                        if (certificate == null) {
                            log.error("Unable to load certificate. Factory is " + factory.getClass());
                        } else {
                            // The file name becomes the alias, so two resources with the same file
                            // name share one entry.
                            keyStore.setCertificateEntry(path.getFileName().toString(), certificate);
                        }
                    } catch (Throwable t) {
                        LoggerFactory.getLogger(getClass()).error(t.toString());
                    }
                }
            }

            if (devMode) {
                try (ResourceEnumerator enumerator = ResourceEnumerator.findResources("/dev_ticerts/")) {
                    for (Path path : enumerator.getFiles()) {
                        if (Files.isDirectory(path)) {
                            continue;
                        }
                        LoggerFactory.getLogger(getClass()).info("Loading ti-certs " + path.getFileName());
                        try (InputStream s = Files.newInputStream(path)) {
                            final X509Certificate certificate = (X509Certificate) factory.generateCertificate(s);
                            if (certificate == null) {
                                log.error("Unable to load certificate");
                            } else {
                                // A dev certificate whose file name matches a bundled one
                                // overwrites that entry, because setCertificateEntry replaces an
                                // existing trusted-certificate alias.
                                keyStore.setCertificateEntry(path.getFileName().toString(), certificate);
                            }
                        } catch (Throwable t) {
                            LoggerFactory.getLogger(getClass()).error(t.toString());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LoggerFactory.getLogger(getClass()).error(t.toString(), t);
        }
    }

    @NotNull
    public synchronized CloseableHttpClient getHttpClient(@NotNull TIConnectorConfiguration connectorConfiguration) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException {
        // Allows 5 seconds to connect, 60 to lease a pooled connection and 60 to wait for a
        // response; the config is only used when a new client is built.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(Timeout.ofSeconds(5))
                .setConnectionRequestTimeout(Timeout.ofSeconds(60))
                .setResponseTimeout(Timeout.ofSeconds(60))
                .build();

        final KeyStore trustedCertificates = connectorConfiguration.getTrustedCertificates();
        // An absent client certificate leaves both the key store and its password null, so no key
        // material is loaded later.
        final TIConnectorConfiguration.ClientCertificate clientCertificate = connectorConfiguration.getClientCertificate().orElse(null);
        final KeyStore clientCertificates = clientCertificate != null ? clientCertificate.getClientCertificate() : null;
        final char[] clientCertificatesPassword = clientCertificate != null ? clientCertificate.getPrivateKeyPassword() : null;

        // The trusted store comes first and the client store second; this order feeds the
        // fingerprint, so it must stay stable between calls.
        final ArrayList<KeyStore> keyStores = new ArrayList<>();
        keyStores.add(trustedCertificates);
        if (clientCertificates != null) {
            keyStores.add(clientCertificates);
        }

        String newKeystoreHash = hashKeystore(keyStores);
        String newConfigurationHash = hashConfiguration(connectorConfiguration);
        // With an unchanged configuration the second call reuses the cached client, while changing
        // only the password alters the configuration digest and forces a rebuild.
        boolean createNewClient = client == null || !newKeystoreHash.equals(lastKeystoreHash) || !newConfigurationHash.equals(lastConfigurationHash);
        if (createNewClient) {

            log.info("Create new HttpClient");

            SSLContextBuilder builder = SSLContexts.custom();

            // drop the certificates of an earlier configuration, so that only the current ones are trusted
            for (String alias : Collections.list(keyStore.aliases())) {
                // Aliases are copied into a list first, so entries are deleted from a snapshot
                // rather than while the keystore's own enumeration is being walked.
                if (alias.startsWith("custom_")) {
                    keyStore.deleteEntry(alias);
                }
            }

            // use certificates from configuration onto the local key store
            if (trustedCertificates != null && trustedCertificates.size() > 0) {
                // Only certificate entries are copied; key entries in the trusted store are
                // skipped.
                final List<String> newCustomEntries = Collections.list(trustedCertificates.aliases());

                for (String alias : newCustomEntries) {
                    if (trustedCertificates.isCertificateEntry(alias)) {
                        final Certificate found = trustedCertificates.getCertificate(alias);
                        // An alias "konnektor" is stored as "custom_konnektor", which keeps it
                        // apart from the file-name aliases and marks it for removal on the next
                        // rebuild.
                        final String localAlias = "custom_" + alias;
                        log.info("copy certificate with alias " + alias + " from trusted keystore");

                        if (keyStore.containsAlias(localAlias)) {
                            log.info("replace existing entry for alias " + localAlias);
                            keyStore.deleteEntry(localAlias);
                        }

                        keyStore.setCertificateEntry(localAlias, found);
                    }
                }
            }

            // With an empty keystore no trust material is added to the builder at all.
            if (keyStore.size() > 0) {
                log.info("creating Keystore with the following certificates:");

                // for debugging reasons
                final Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    final String nextElement = aliases.nextElement();
                    final Certificate certificate = keyStore.getCertificate(nextElement);
                    if (certificate == null) {
                        log.warn("certificate for alias " + nextElement + " is null!");
                    } else if (certificate instanceof X509Certificate) {
                        final X509Certificate x509Certificate = (X509Certificate) certificate;
                        log.info(x509Certificate.getSubjectDN().getName());
                    } else {
                        log.warn("certificate for alias " + nextElement + " is not an X509Certificate");
                    }
                }

                // A null trust strategy leaves every decision to the trust manager built from this
                // keystore, with no extra acceptance rule.
                builder = builder.loadTrustMaterial(keyStore, null);
            }

            if (clientCertificates != null && clientCertificates.size() > 0) {
                // The password unlocks the private keys in the client store, so that the handshake
                // can present the client certificate.
                builder = builder.loadKeyMaterial(clientCertificates, clientCertificatesPassword);
            }

            final SSLContext sslContext = builder.build();
            // The old client is closed only after the new SSLContext has been built, so an
            // exception from build() leaves the old client and both digests untouched.
            if (client != null) {
                try {
                    client.close();
                } catch (Throwable t) {
                    log.error(t.toString(), t);
                }
            }

            lastKeystoreHash = newKeystoreHash;
            lastConfigurationHash = newConfigurationHash;

            final List<Header> defaultHeaders;
            final UsernamePasswordCredentials usernamePasswordCredentials = connectorConfiguration.getCredentials().orElse(null);
            if (usernamePasswordCredentials != null) {
                // Credentials "user" and "pw" become "user:pw", which encodes to the header value
                // "Basic dXNlcjpwdw==".
                final String authString = String.format("%s:%s", usernamePasswordCredentials.getUserName(), String.valueOf(usernamePasswordCredentials.getPassword()));

                // this is just base64
                final byte[] credentials = Base64.getEncoder().encode(authString.getBytes(StandardCharsets.UTF_8));
                defaultHeaders = Collections.singletonList(new BasicHeader("Authorization", "Basic " + new String(credentials, StandardCharsets.UTF_8)));
            } else {
                defaultHeaders = Collections.emptyList();
            }

            // The default headers and request config apply to every request made through this
            // client, and the pooled connections use the SSLContext built above.
            client = HttpClientBuilder.create()
                    .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                            .setTlsSocketStrategy(new DefaultClientTlsStrategy(
                                    sslContext,
                                    HostnameVerificationPolicy.BOTH,
                                    NoopHostnameVerifier.INSTANCE))
                            .build())
                    .setDefaultHeaders(defaultHeaders)
                    .setDefaultRequestConfig(config)
                    .build();
        }

        // Every caller shares this instance until a rebuild closes it.
        return client;
    }

    @NotNull
    private String hashKeystore(@NotNull List<KeyStore> keyStores) {
        // Each certificate adds the 32-character MD5 hex of its encoding, so a store with two
        // certificates yields 64 characters in alias-enumeration order.
        String result = "";
        try {
            for (KeyStore keyStore : keyStores) {
                if (keyStore == null) {
                    continue;
                }

                final Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    try {
                        // An alias without a certificate makes next null, so the exception is
                        // swallowed and that entry adds nothing to the digest.
                        final Certificate next = keyStore.getCertificate(aliases.nextElement());
                        result += Hashing.md5().hashBytes(next.getEncoded()).toString();
                    } catch (Throwable t) {
                        // ignore
                    }
                }
            }
        } catch (Throwable ignore) {
            // ignore
        }

        // Whatever was gathered before an outer failure, such as an uninitialised keystore
        // throwing from aliases(), is returned as the digest.
        return result;
    }

    @NotNull
    private String hashConfiguration(@NotNull TIConnectorConfiguration connectorConfiguration) {
        // Only the URI and the credentials feed this digest, so a change to the context, the card
        // ICCSN or the client-certificate password does not trigger a rebuild by itself.
        final String uri = connectorConfiguration.getUri().toString();
        final String cred = connectorConfiguration.getCredentials()
                .map(c -> c.getUserName() + String.valueOf(c.getPassword()))
                .orElse("");

        return Hashing.md5().hashBytes((uri + cred).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
