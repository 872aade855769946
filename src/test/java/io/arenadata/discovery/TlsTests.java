/*
 * Tests under the tls profile that check gRPC mutual TLS, the rejection of an unknown client-auth
 * value, and Tomcat's HTTPS cipher settings. Client-side TLS material comes from the key and trust
 * manager factories of the injected SslProperties bean.
 */
package io.arenadata.discovery;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.Empty;
import io.arenadata.discovery.config.GrpcServerBuilderConfigurer;
import io.arenadata.discovery.config.SslProperties;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import javax.net.ssl.SSLContext;

import lombok.val;
import org.junit.jupiter.api.Test;
import org.lognet.springboot.grpc.context.LocalRunningGrpcPort;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.context.ApplicationContext;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.test.context.ActiveProfiles;

@ActiveProfiles("tls")
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TlsTests {
    @LocalServerPort
    int httpPort;
    @LocalRunningGrpcPort
    int grpcPort;
    @Autowired
    SslProperties ssl;
    @Autowired
    ApplicationContext context;

    /**
     * The client always trusts the server through the configured trust store. The caller decides
     * whether a client key is presented. The channel is shut down in finally even when the call
     * fails.
     */
    Empty healthCheck(SslContextBuilder client) throws Exception {
        val channel = NettyChannelBuilder.forAddress("localhost", grpcPort)
                .sslContext(GrpcSslContexts.configure(client.trustManager(ssl.getTrustManagerFactory())).build()).build();
        try {
            return RegistryApplicationServiceGrpc.newBlockingStub(channel).healthCheck(Empty.getDefaultInstance());
        } finally {
            channel.shutdownNow();
        }
    }

    /**
     * Reads the cipher string of the first SSL host config on the Tomcat connector. The casts
     * assume an embedded Tomcat servlet server.
     */
    static String ciphers(ApplicationContext context) {
        val server = (TomcatWebServer) ((WebServerApplicationContext) context).getWebServer();
        return server.getTomcat().getConnector().findSslHostConfigs()[0].getCiphers();
    }

    @Test
    void grpcAnswersOnlyClientsWithTrustedCertificate() throws Exception {
        assertEquals(Empty.getDefaultInstance(), healthCheck(SslContextBuilder.forClient().keyManager(ssl.getKeyManagerFactory())));
        // Without a client key manager, the handshake is refused and the stub throws
        // StatusRuntimeException.
        assertThrows(StatusRuntimeException.class, () -> healthCheck(SslContextBuilder.forClient()));
    }

    @Test
    void clientAuthOutsideNoneWantNeedStopsTheStart() {
        // An unknown value fails the whole startup. The deepest cause message ends with the enum
        // constant that could not be resolved.
        val refused = assertThrows(Exception.class, () -> SpringApplication.run(DiscoveryServiceApplication.class,
                "--spring.profiles.active=tls", "--server.ssl.client-auth=maybe"));
        assertTrue(NestedExceptionUtils.getMostSpecificCause(refused).getMessage().endsWith("ClientAuth.maybe"));
        // The setter changes the bean shared with the running context, so the finally block puts
        // "Need" back for the other tests.
        ssl.setClientAuth("maybe");
        try {
            val error = assertThrows(RuntimeException.class,
                    () -> new GrpcServerBuilderConfigurer(2, ssl).configure(NettyServerBuilder.forPort(0)));
            assertEquals("Illegal property: server.ssl.client-auth. Available values: none, want, need", error.getMessage());
        } finally {
            ssl.setClientAuth("Need");
        }
    }

    @Test
    void httpsUsesStrongCiphersUnlessCiphersAreConfigured() throws Exception {
        // With no ciphers configured, Tomcat gets this default string.
        assertEquals("HIGH:!aNULL:!eNULL:!EXPORT:!DES:!RC4:!MD5:!kRSA", ciphers(context));
        val tls = SSLContext.getInstance("TLS");
        // Presents the client key and trusts the server's store so the HTTPS request to the REST
        // endpoint succeeds.
        tls.init(ssl.getKeyManagerFactory().getKeyManagers(), ssl.getTrustManagerFactory().getTrustManagers(), null);
        val response = HttpClient.newBuilder().sslContext(tls).build().send(HttpRequest.newBuilder(
                URI.create("https://localhost:" + httpPort + "/eureka/apps")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        // Server-only TLS: a classpath key store, no trust store.
        try (val configured = SpringApplication.run(DiscoveryServiceApplication.class, "--server.port=0", "--grpc.port=0",
                "--server.ssl.enabled=true", "--server.ssl.key-store=classpath:keystore.p12", "--server.ssl.key-store-type=PKCS12",
                "--server.ssl.key-store-password=changeit", "--server.ssl.client-auth=none", "--server.ssl.protocol=TLSv1.3",
                "--server.ssl.ciphers=ECDHE-RSA-AES256-GCM-SHA384")) {
            assertEquals("ECDHE-RSA-AES256-GCM-SHA384", ciphers(configured));
        }
    }
}
