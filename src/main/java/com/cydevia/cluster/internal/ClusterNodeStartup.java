/*
 * Registers this process as a cluster node at startup. start looks up the cluster service from the
 * platform and, only when clustering is enabled and the info service is the ClusterInfoServiceImpl
 * implementation, builds a node definition from the current node and its configured address, port,
 * job priority and load balancer worker URL. It then starts the node together with the license
 * manager.
 */
package com.cydevia.cluster.internal;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.info.ClusterInfoService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.internal.ClusterConfigurationProvider;
import com.cydevia.cluster.info.internal.ClusterInfoServiceImpl;
import com.cydevia.cluster.info.internal.ClusterNodeDefinition;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.LicenseSecurityManager;

import org.jetbrains.annotations.NotNull;

public class ClusterNodeStartup  {

    public void start() {
        ClusterService clusterService = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);
        if (clusterService.isCluster()) {
            ClusterInfoService infoService = clusterService.info();
            // Other info service implementations are skipped silently, and no node is started for
            // them.
            if (infoService instanceof ClusterInfoServiceImpl) {
                ClusterInfoServiceImpl infoServiceImpl = (ClusterInfoServiceImpl) infoService;
                ClusterNodeDefinition member = createNodeDefinition(infoServiceImpl);

                infoServiceImpl.startNode(member, LicenseSecurityManager.getLicenseManager());
            }
        }
    }

    @NotNull
    private ClusterNodeDefinition createNodeDefinition(@NotNull ClusterInfoServiceImpl infoService) {
        ClusterNode node = infoService.getThisNode();
        ClusterConfigurationProvider conf = infoService.getConfiguration();
        return new ClusterNodeDefinition(node, conf.getAddress(), conf.getPort(), conf.getJobPriority(), conf.getLoadBalancerWorkerUrl());
    }

}
