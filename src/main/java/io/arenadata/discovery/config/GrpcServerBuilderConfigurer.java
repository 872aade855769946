/*
 * Adjusts the gRPC server builder before the server starts. It replaces the executor with a fixed
 * thread pool sized by grpc.thread-pool-size, which defaults to 2. When server.ssl.enabled is
 * true, it installs a Netty TLS context built from the same SslProperties that drive HTTPS. Any
 * failure while building that context is rethrown unchecked, which stops startup.
 */
package io.arenadata.discovery.config;

import io.grpc.ServerBuilder;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.micrometer.core.instrument.util.NamedThreadFactory;

import java.util.concurrent.Executors;

import lombok.val;
import org.lognet.springboot.grpc.GRpcServerBuilderConfigurer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class GrpcServerBuilderConfigurer extends GRpcServerBuilderConfigurer {

    private final int threadPoolSize;

    private final SslProperties sslProperties;

    public GrpcServerBuilderConfigurer(@Value("${grpc.thread-pool-size:2}") int threadPoolSize,
                                       SslProperties sslProperties) {
        this.threadPoolSize = threadPoolSize;
        this.sslProperties = sslProperties;
    }

    @Override
    public void configure(ServerBuilder<?> serverBuilder) {
        // Calls beyond the pool size queue until a thread frees up. Each invocation of configure
        // creates a new pool.
        serverBuilder.executor(Executors.newFixedThreadPool(threadPoolSize,
                new NamedThreadFactory("sb-grpc-server-executor")));

        if (sslProperties.isEnabled()) {
            try {
                // The cast assumes the Netty server builder; any other builder type throws
                // ClassCastException, which the catch below rewraps.
                val builder = (NettyServerBuilder) serverBuilder;
                // protocols receives the single configured protocol string. Passing null ciphers
                // lets Netty choose its defaults, so gRPC does not get the fallback list that
                // Tomcat gets.
                builder.sslContext(GrpcSslContexts.configure(SslContextBuilder
                                .forServer(sslProperties.getKeyManagerFactory())
                                // Without a trust store the JVM's default trusted certificates apply, as on HTTPS.
                                .trustManager(sslProperties.getTrustStore() == null ? null : sslProperties.getTrustManagerFactory()))
                        .clientAuth(getClientAuth(sslProperties.getClientAuth()))
                        .protocols(sslProperties.getProtocol())
                        .ciphers(sslProperties.isCiphersDefined() ? sslProperties.getCiphers() : null)
                        .build());
            } catch (Exception e) {
                // Keeps the original exception as the cause, so a bad store path, wrong password
                // or invalid client-auth value surfaces with its own message.
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    private ClientAuth getClientAuth(String value) {
        // Matching ignores case, so "WANT" maps to OPTIONAL. The accepted words are Spring Boot's
        // none/want/need, translated to Netty's NONE/OPTIONAL/REQUIRE.
        switch (value.toLowerCase()) {
            case "none":
                return ClientAuth.NONE;
            case "want":
                return ClientAuth.OPTIONAL;
            case "need":
                return ClientAuth.REQUIRE;
            default:
                throw new IllegalArgumentException("Illegal property: server.ssl.client-auth. Available values: none, want, need");
        }
    }
}
