package io.arenadata.discovery.config;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import lombok.Data;
import lombok.val;
import org.springframework.boot.context.properties.ConfigurationProperties;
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

    // Strips a resource prefix such as "file:" from the configured location
    public void setKeyStore(String keyStore) {
        // Keeps only the text between the first and second colons, e.g. "file:/etc/ks.jks" becomes
        // "/etc/ks.jks". A value ending right after its colon has no second part and throws.
        this.keyStore = keyStore.contains(":") ? keyStore.split(":")[1] : keyStore;
    }

    public void setTrustStore(String trustStore) {
        this.trustStore = trustStore.contains(":") ? trustStore.split(":")[1] : trustStore;
    }

    public boolean isCiphersDefined() {
        // Only the first entry is checked. A single blank entry, as from an empty property, counts
        // as no ciphers.
        return ciphers != null && !ciphers.isEmpty() && !ciphers.get(0).isBlank();
    }

    public TrustManagerFactory getTrustManagerFactory() {
        try {
            KeyStore ts = KeyStore.getInstance(trustStoreType);
            // The store is reread from the file path on every call, and each call builds a new
            // factory.
            try(FileInputStream fis = new FileInputStream(trustStore)) {
                ts.load(fis, trustStorePassword.toCharArray());
            }
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(ts);
            return factory;
        } catch (Exception e) {
            // Checked load and init errors are rethrown unchecked, keeping the message.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public KeyManagerFactory getKeyManagerFactory() {
        try {
            KeyStore ks = KeyStore.getInstance(keyStoreType);
            // The same password opens the key store and unlocks its keys.
            val passwordArr =  keyStorePassword.toCharArray();
            try (FileInputStream fis = new FileInputStream(keyStore)) {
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
