/*
 * Serves a read-only view of the Eureka registry over gRPC. getApplications looks up each
 * requested name, skips unknown ones and converts each found application into a message. Each
 * message holds its instances sorted by id and filtered by the request's metadata map. healthCheck
 * answers with an empty message. The registry is read fresh on every call, and the service keeps
 * no other state.
 */
package io.arenadata.discovery;

import com.google.protobuf.Empty;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.shared.Application;
import com.netflix.eureka.registry.PeerAwareInstanceRegistry;

import io.grpc.stub.StreamObserver;

import java.util.Comparator;
import java.util.Objects;

import lombok.val;
import org.lognet.springboot.grpc.GRpcService;
import org.springframework.util.CollectionUtils;

@GRpcService
public class GrpcApplicationService extends RegistryApplicationServiceGrpc.RegistryApplicationServiceImplBase {

    /**
     * Live peer-aware Eureka registry; it is read here and never modified.
     */
    private final PeerAwareInstanceRegistry registry;

    public GrpcApplicationService(PeerAwareInstanceRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void healthCheck(Empty request, StreamObserver<Empty> responseObserver) {
        // Replies as soon as the call arrives, without consulting the registry.
        responseObserver.onNext(Empty.getDefaultInstance());
        responseObserver.onCompleted();
    }

    @Override
    public void getApplications(RegistryApplicationModel.ApplicationsRequest request,
                                StreamObserver<RegistryApplicationModel.Applications> responseObserver) {
        responseObserver.onNext(getApplications(request));
        responseObserver.onCompleted();
    }

    private RegistryApplicationModel.Applications getApplications(RegistryApplicationModel.ApplicationsRequest request) {
        val builder = RegistryApplicationModel.Applications.newBuilder();
        // Names are upper-cased before lookup, so "orders" and "ORDERS" find the same application.
        // A name the registry lacks yields null and is dropped, so the reply can hold fewer
        // entries than requested. Duplicate names produce duplicate entries.
        request.getAppNamesList().stream()
                .map(String::toUpperCase)
                .map(registry::getApplication)
                .filter(Objects::nonNull)
                .map(app -> getApplication(app, request))
                .forEach(builder::addApplications);
        return builder.build();
    }

    private RegistryApplicationModel.Application.Builder getApplication(Application application,
                                                                        RegistryApplicationModel.ApplicationsRequest request) {
        val builder = RegistryApplicationModel.Application.newBuilder().setName(application.getName());
        // Sorting by instance id gives the same order on every call. An application whose
        // instances all fail the filter still appears, with an empty instance list.
        application.getInstances().stream()
                .sorted(Comparator.comparing(InstanceInfo::getInstanceId))
                .filter(instanceInfo -> checkInstance(instanceInfo, request))
                .map(this::getInstance)
                .forEach(builder::addInstances);
        return builder;
    }

    // An instance matches when every requested metadata entry equals the instance's value
    private boolean checkInstance(InstanceInfo instanceInfo,
                                  RegistryApplicationModel.ApplicationsRequest request) {
        // An empty metadata map means no filtering, but once any key is requested, an instance
        // without metadata is rejected outright.
        if (CollectionUtils.isEmpty(request.getMetadataValuesMap())) {
            return true;
        } else {
            if (CollectionUtils.isEmpty(instanceInfo.getMetadata())) {
                return false;
            } else {
                // Any single mismatch rejects the instance. Request {zone=a} against metadata
                // {zone=a, env=prod} finds no mismatch and returns true. Against {zone=b}, or
                // metadata lacking zone (null differs from "a"), it returns false.
                return request.getMetadataValuesMap().entrySet().stream()
                        .filter(pair -> !Objects.equals(instanceInfo.getMetadata().get(pair.getKey()), pair.getValue()))
                        .map(any -> false)
                        .findAny()
                        .orElse(true);
            }
        }
    }

    private RegistryApplicationModel.Application.Instance.Builder getInstance(InstanceInfo instanceInfo) {
        return RegistryApplicationModel.Application.Instance.newBuilder()
                .setInstanceId(instanceInfo.getInstanceId())
                .setIsUp(instanceInfo.getStatus() == InstanceInfo.InstanceStatus.UP)
                .setServiceUpTimestamp(instanceInfo.getLeaseInfo().getServiceUpTimestamp())
                .setHostName(instanceInfo.getHostName())
                .setAddress(getAddress(instanceInfo))
                .setIp(instanceInfo.getIPAddr())
                .putAllMetadata(instanceInfo.getMetadata());
    }

    private String getAddress(InstanceInfo instanceInfo) {
        // The scheme and port follow whether the secure port is enabled.
        val secure = instanceInfo.isPortEnabled(InstanceInfo.PortType.SECURE);
        val protocol = secure ? "https://" : "http://";
        return protocol + instanceInfo.getHostName() + ":" + (secure ? instanceInfo.getSecurePort() : instanceInfo.getPort());
    }

}
