/*
 * Binds the server.ssl.* properties into one bean shared by the Tomcat customizer and the gRPC
 * configurer, and turns the store settings into JSSE key and trust factories. Lombok @Data
 * supplies the getters and the remaining setters. Both factory methods load their store through
 * Spring's ApplicationResourceLoader using the configured type and password. Any failure is
 * wrapped in a RuntimeException carrying the original cause.
 */
package io.arenadata.discovery.config;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import lombok.Data;
import lombok.val;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.io.ApplicationResourceLoader;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties("server.ssl")
public class SslProperties {
    private boolean enabled;
    private String keyStore;
    private String keyStoreType;
    private String keyStorePassword;
    private String trustStore;
    private String trustStoreType;
    private String trustStorePassword;
    private String clientAuth;
    private String protocol;
    private List<String> ciphers;

    // Keeps the location whole ("file:", "classpath:" or a plain path, drive letters included);
    // it is resolved on load the way Spring Boot resolves it for HTTPS.
    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    public void setTrustStore(String trustStore) {
        this.trustStore = trustStore;
    }

    public boolean isCiphersDefined() {
        // Only the first entry is inspected: null, [] or [" "] give false, ["", "X"] also gives
        // false, and ["TLS_AES_128_GCM_SHA256"] gives true.
        return ciphers != null && !ciphers.isEmpty() && !ciphers.get(0).isBlank();
    }

    public TrustManagerFactory getTrustManagerFactory() {
        try {
            // The configured trust store type selects the KeyStore implementation, and an unknown
            // type fails here and is wrapped below.
            KeyStore ts = KeyStore.getInstance(trustStoreType);
            // The store is reread from its location on every call, and each call builds a new
            // factory.
            try(InputStream fis = ApplicationResourceLoader.get().getResource(trustStore).getInputStream()) {
                ts.load(fis, trustStorePassword.toCharArray());
            }
            // Initialising with the loaded store limits trust to the certificates in that store
            // rather than the JVM defaults.
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(ts);
            return factory;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public KeyManagerFactory getKeyManagerFactory() {
        try {
            KeyStore ks = KeyStore.getInstance(keyStoreType);
            // One password array both opens the key store and unlocks its private keys, so key
            // entries must use the store password.
            val passwordArr =  keyStorePassword.toCharArray();
            try (InputStream fis = ApplicationResourceLoader.get().getResource(keyStore).getInputStream()) {
                ks.load(fis, passwordArr);
            }
            val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(ks, passwordArr);
            return factory;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
