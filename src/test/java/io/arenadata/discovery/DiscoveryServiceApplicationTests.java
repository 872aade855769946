/*
 * Spring Boot integration tests that start the discovery service on random HTTP and gRPC ports.
 * They drive it three ways: through the Eureka REST endpoints, by registering instances straight
 * into the injected registry, and through blocking stubs of RegistryApplicationService. A global
 * gRPC interceptor writes the name of each dispatching thread into a static set, and the pool test
 * reads that set afterwards. Registrations are never removed after a test, so each test uses its
 * own app name to keep its instances apart.
 */
package io.arenadata.discovery;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.Empty;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.eureka.registry.PeerAwareInstanceRegistry;
import io.arenadata.discovery.RegistryApplicationModel.ApplicationsRequest;
import io.grpc.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import lombok.val;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lognet.springboot.grpc.GRpcGlobalInterceptor;
import org.lognet.springboot.grpc.context.LocalRunningGrpcPort;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.cloud.netflix.eureka.EurekaClientConfigBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "grpc.port=0")
class DiscoveryServiceApplicationTests {
    /**
     * Concurrent because gRPC executor threads add to it while the test thread reads it. Static
     * because the interceptor lives in a static nested configuration class with no test instance
     * to reach. It is never cleared, so it can also hold threads from gRPC calls made by earlier
     * tests in the same context.
     */
    static final Set<String> GRPC_THREADS = ConcurrentHashMap.newKeySet();

    @LocalServerPort
    int httpPort;
    @LocalRunningGrpcPort
    int grpcPort;
    @Autowired
    PeerAwareInstanceRegistry registry;

    /**
     * Every channel opened by stub is collected here so closeChannels can shut it down after each
     * test, whether the test passed or failed.
     */
    final List<ManagedChannel> channels = new ArrayList<>();

    @TestConfiguration
    static class ThreadRecorder {
        // Records the thread that each gRPC call is dispatched on
        @Bean
        @GRpcGlobalInterceptor
        ServerInterceptor threadRecorder() {
            // The thread name is recorded before the call is handed on, so even a call whose
            // handler throws is counted.
            return new ServerInterceptor() {
                @Override
                public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers,
                                                                   ServerCallHandler<Q, R> next) {
                    GRPC_THREADS.add(Thread.currentThread().getName());
                    return next.startCall(call, headers);
                }
            };
        }
    }

    @AfterEach
    void closeChannels() {
        channels.forEach(ManagedChannel::shutdownNow);
    }

    /**
     * Takes the port as a parameter so the main-method test can reach the fixed gRPC port 6565
     * instead of the random test port.
     */
    RegistryApplicationServiceGrpc.RegistryApplicationServiceBlockingStub stub(int port) {
        val channel = ManagedChannelBuilder.forAddress("localhost", port).usePlaintext().build();
        channels.add(channel);
        return RegistryApplicationServiceGrpc.newBlockingStub(channel);
    }

    /**
     * Builds a new HttpClient per call. A null body becomes an empty body, and the Accept header
     * lets the REST test ask for either JSON or XML.
     */
    static HttpResponse<String> http(String method, String url, String body, String accept) throws Exception {
        val request = HttpRequest.newBuilder(URI.create(url)).header("Accept", accept)
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    void register(String app, String id, InstanceInfo.InstanceStatus status, boolean secure, Map<String, String> metadata) {
        registry.register(InstanceInfo.Builder.newBuilder().setAppName(app).setInstanceId(id).setHostName(id + ".host")
                .setIPAddr("10.0.0.1").setPort(8080).setSecurePort(8443).enablePort(InstanceInfo.PortType.SECURE, secure)
                .setStatus(status).setMetadata(new HashMap<>(metadata)).build(), true);
    }

    /**
     * Sends the names as app names and the filter as metadata values in one ApplicationsRequest,
     * and returns only the application list.
     */
    List<RegistryApplicationModel.Application> getApplications(Map<String, String> filter, String... names) {
        return stub(grpcPort).getApplications(ApplicationsRequest.newBuilder().addAllAppNames(List.of(names))
                .putAllMetadataValues(filter).build()).getApplicationsList();
    }

    @Test
    void mainStartsStandaloneRegistryInUtcOnDefaultPorts() throws Exception {
        // The default zone is set to a non-UTC zone before startup so the UTC assertion below can
        // only pass if main resets it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        val started = new AtomicReference<ConfigurableApplicationContext>();
        // The hook captures the context at the started event so the test can inspect it and close
        // it afterwards through try-with-resources.
        SpringApplication.withHook(application -> new SpringApplicationRunListener() {
            @Override
            public void started(ConfigurableApplicationContext context, Duration timeTaken) {
                started.set(context);
            }
        }, () -> DiscoveryServiceApplication.main(new String[0]));
        try (val context = started.get()) {
            assertEquals(ZoneOffset.UTC, TimeZone.getDefault().toZoneId().normalized());
            val client = context.getBean(EurekaClientConfigBean.class);
            // A standalone registry neither registers itself nor fetches from peers. The
            // assertions then check the dashboard on 8761 and gRPC on 6565.
            assertFalse(client.shouldRegisterWithEureka() || client.shouldFetchRegistry());
            assertTrue(http("GET", "http://localhost:8761/", null, "text/html").body().contains("<title>Eureka</title>"));
            assertEquals(Empty.getDefaultInstance(), stub(6565).healthCheck(Empty.getDefaultInstance()));
        }
    }

    @Test
    void registersRenewsListsAndCancelsOverHttp() throws Exception {
        val apps = "http://localhost:" + httpPort + "/eureka/apps";
        // Uses the Eureka JSON wire format: the port is an object with "$" and "@enabled", and
        // dataCenterInfo names its class explicitly.
        val instance = "{\"instance\":{\"instanceId\":\"web-1\",\"hostName\":\"web.host\",\"app\":\"WEB\","
                + "\"ipAddr\":\"10.0.0.2\",\"status\":\"UP\",\"port\":{\"$\":80,\"@enabled\":\"true\"},"
                + "\"dataCenterInfo\":{\"@class\":\"com.netflix.appinfo.InstanceInfo$DefaultDataCenterInfo\",\"name\":\"MyOwn\"}}}";
        assertEquals(204, http("POST", apps + "/WEB", instance, "application/json").statusCode());
        assertTrue(http("GET", apps, null, "application/json").body().contains("\"instanceId\":\"web-1\""));
        assertTrue(http("GET", apps, null, "application/xml").body().contains("<instanceId>web-1</instanceId>"));
        // The instance has no secure port enabled, so the gRPC address is built from http, the
        // host name and port 80.
        assertEquals("http://web.host:80", getApplications(Map.of(), "web").get(0).getInstances(0).getAddress());
        assertEquals(200, http("PUT", apps + "/WEB/web-1", null, "application/json").statusCode());
        assertEquals(200, http("DELETE", apps + "/WEB/web-1", null, "application/json").statusCode());
        // After the DELETE cancels the lease, a renewal PUT for the same instance gets 404.
        assertEquals(404, http("PUT", apps + "/WEB/web-1", null, "application/json").statusCode());
    }

    @Test
    void getApplicationsFindsNamesInAnyCaseAndSortsInstances() {
        // Registration order is c, a, b, and only orders-a has its secure port enabled.
        register("ORDERS", "orders-c", InstanceInfo.InstanceStatus.UP, false, Map.of());
        register("ORDERS", "orders-a", InstanceInfo.InstanceStatus.UP, true, Map.of("zone", "a"));
        register("ORDERS", "orders-b", InstanceInfo.InstanceStatus.DOWN, false, Map.of());
        // "unknown" matches nothing and is dropped, while "Orders" still finds ORDERS, so exactly
        // one application comes back.
        val apps = getApplications(Map.of(), "unknown", "Orders");
        assertEquals(1, apps.size());
        assertEquals("ORDERS", apps.get(0).getName());
        val instances = apps.get(0).getInstancesList();
        assertEquals(List.of("orders-a", "orders-b", "orders-c"),
                instances.stream().map(RegistryApplicationModel.Application.Instance::getInstanceId).toList());
        val first = instances.get(0);
        assertTrue(first.getIsUp());
        assertTrue(first.getServiceUpTimestamp() > 0);
        assertEquals("orders-a.host", first.getHostName());
        // orders-a is secure, so its address uses https and 8443. orders-c below uses http and
        // 8080.
        assertEquals("https://orders-a.host:8443", first.getAddress());
        assertEquals("10.0.0.1", first.getIp());
        assertEquals(Map.of("zone", "a"), first.getMetadataMap());
        assertFalse(instances.get(1).getIsUp());
        assertEquals("http://orders-c.host:8080", instances.get(2).getAddress());
    }

    @Test
    void metadataFilterKeepsInstancesMatchingEveryRequestedKey() {
        // billing-x has both keys, billing-y has only zone, and billing-z has no metadata.
        register("BILLING", "billing-x", InstanceInfo.InstanceStatus.UP, false, Map.of("zone", "a", "env", "prod"));
        register("BILLING", "billing-y", InstanceInfo.InstanceStatus.UP, false, Map.of("zone", "b"));
        register("BILLING", "billing-z", InstanceInfo.InstanceStatus.UP, false, Map.of());
        assertEquals(3, getApplications(Map.of(), "billing").get(0).getInstancesCount());
        val zoneA = getApplications(Map.of("zone", "a"), "billing").get(0);
        assertEquals(List.of("billing-x"),
                zoneA.getInstancesList().stream().map(RegistryApplicationModel.Application.Instance::getInstanceId).toList());
        // No instance has env=dev, yet the application is still returned, just with zero
        // instances.
        val none = getApplications(Map.of("zone", "a", "env", "dev"), "billing");
        assertEquals("BILLING", none.get(0).getName());
        assertEquals(0, none.get(0).getInstancesCount());
    }

    @Test
    void healthCheckAnswersEmptyOnTheNamedFixedPool() {
        val stub = stub(grpcPort);
        // Eight calls run in parallel so that the pool is actually pushed to run calls
        // concurrently.
        IntStream.range(0, 8).parallel()
                .forEach(i -> assertEquals(Empty.getDefaultInstance(), stub.healthCheck(Empty.getDefaultInstance())));
        // Thread creation order is up to the pool, so only the upper bound of its size is certain
        assertTrue(!GRPC_THREADS.isEmpty() && GRPC_THREADS.size() <= 2);
        assertTrue(GRPC_THREADS.stream().allMatch(name -> name.startsWith("sb-grpc-server-executor")));
    }
}
