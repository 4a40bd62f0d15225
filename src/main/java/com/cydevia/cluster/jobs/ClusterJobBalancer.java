/*
 * Strategy for choosing the cluster node on which a job should run.
 */
package com.cydevia.cluster.jobs;

import com.cydevia.cluster.info.ClusterNode;

import org.jetbrains.annotations.NotNull;

public interface ClusterJobBalancer
{
    public @NotNull
    ClusterNode getIdealNode();
}
