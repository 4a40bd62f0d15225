/*
 * Creates and holds the info, message and job services for an enabled cluster, giving them the
 * same cluster service, configuration and client. Each is built once in the constructor, and the
 * getters return those same instances.
 */
package com.cydevia.cluster.internal;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.info.ClusterInfoService;
import com.cydevia.cluster.info.internal.ClusterConfigurationProvider;
import com.cydevia.cluster.info.internal.ClusterInfoServiceImpl;
import com.cydevia.cluster.jobs.ClusterJobService;
import com.cydevia.cluster.jobs.internal.ClusterJobServiceImpl;
import com.cydevia.cluster.messages.ClusterMessageService;
import com.cydevia.cluster.messages.internal.CuratorMessageService;
import com.cydevia.platform.shutdown.IShutdownService;

import org.jetbrains.annotations.NotNull;

public class ClusterServiceDelegate {

    @NotNull
    private final ClusterInfoService infoService;
    @NotNull
    private final ClusterJobService jobService;
    @NotNull
    private final ClusterMessageService messageService;

    public ClusterServiceDelegate(@NotNull ClusterService clusterService,
            @NotNull ClusterConfigurationProvider configuration,
            @NotNull IShutdownService shutdownService,
            @NotNull CuratorClient client) {
        infoService = new ClusterInfoServiceImpl(clusterService, shutdownService, configuration, client);
        // The info service has to exist before this line because the message service is built on
        // top of it.
        messageService = new CuratorMessageService(clusterService, infoService);
        // The job service needs only the cluster service and configuration, not the client.
        jobService = new ClusterJobServiceImpl(clusterService, configuration);
    }

    @NotNull
    public ClusterInfoService infoService() {
        return infoService;
    }

    @NotNull
    public ClusterJobService jobs() {
        return jobService;
    }

    @NotNull
    public ClusterMessageService messages() {
        return messageService;
    }

}
