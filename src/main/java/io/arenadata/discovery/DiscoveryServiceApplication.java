/*
 * Starts a Eureka discovery server under Spring Boot with the JVM default time zone pinned to UTC
 * before startup. It also registers a Tomcat customizer that sets a fallback cipher list on each
 * connector's SSL host configs unless ciphers are set through SslProperties.
 */
package io.arenadata.discovery;

import io.arenadata.discovery.config.SslProperties;

import java.time.Clock;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.TimeZone;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.context.annotation.Bean;

@EnableEurekaServer
@SpringBootApplication
public class DiscoveryServiceApplication {
    public static ZoneOffset ZONE_OFFSET = ZoneOffset.UTC;

    /**
     * Built from ZONE_OFFSET once, when the class initializes, so reassigning ZONE_OFFSET later
     * does not change this clock.
     */
    public static Clock SYSTEM_CLOCK = Clock.system(ZONE_OFFSET);


    public static void main(String[] args) {
        // Runs before the Spring context starts, so beans and the embedded server created during
        // startup already see UTC as the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone(SYSTEM_CLOCK.getZone()));
        SpringApplication.run(DiscoveryServiceApplication.class, args);
    }

    // Applies a default strong cipher list to Tomcat when no ciphers are configured explicitly
    @Bean
    public WebServerFactoryCustomizer<TomcatServletWebServerFactory> sslCustomizer(SslProperties ssl) {
        return factory -> factory.addConnectorCustomizers(connector -> {
            // A configured cipher list leaves Tomcat's own cipher handling untouched, and the
            // fallback is never merged with it.
            if (ssl.isCiphersDefined()) { return; }
            // Only SSL host configs already on the connector are changed; a plain HTTP connector
            // has none, so nothing happens there.
            Arrays.stream(connector.findSslHostConfigs()).forEach(config -> {
                config.setCiphers("HIGH:!aNULL:!eNULL:!EXPORT:!DES:!RC4:!MD5:!kRSA");
            });
        });
    }
}
