package com.cydevia.cluster.jobs;

import com.cydevia.cluster.info.ClusterNode;

import org.jetbrains.annotations.NotNull;

/**
 * Provides basic operations on job (which may be running at all configured members of a cluster).
 * <p>
 * Changes made to the cluster jobs can be detected by registering a ClusterJobListener.
 */
public interface ClusterJobService
{
	/**
	 * Delegates to the job balancer.
	 */
	@NotNull
	public ClusterNode getIdealNode();

    public void addJobsListener(@NotNull ClusterJobListener listener);

    public void removeJobsListener(@NotNull ClusterJobListener listener);

    /**
     * FINISHED and ABORTED remove the job's entry instead of storing the state.
     */
    public void writeJobChange(@NotNull String jobId, @NotNull ClusterJobListener.JobStatus state);
}
