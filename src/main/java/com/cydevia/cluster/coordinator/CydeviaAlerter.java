/*
 * Callback raised when a cluster node is reported as deactivated.
 */
package com.cydevia.cluster.coordinator;

import com.cydevia.cluster.info.ClusterNode;

import org.jetbrains.annotations.NotNull;

public interface CydeviaAlerter {

    void alertNodeDeactivated(@NotNull ClusterNode node);

}
