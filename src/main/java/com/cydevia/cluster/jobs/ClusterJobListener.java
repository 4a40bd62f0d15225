/*
 * Callback that receives a job's id and its new state, together with the set of states a job can
 * be reported in.
 */
package com.cydevia.cluster.jobs;

import org.jetbrains.annotations.NotNull;

/**
 * Job change listener see {@link ClusterJobService}
 */
public interface ClusterJobListener
{
    public void stateChanged(@NotNull String jobId, @NotNull JobStatus state);

    public enum JobStatus
    {
        UNSCHEDULED, ACTIVATING, WAITING, RUNNING, FINISHED, ABORTED, UNKNOWN
    }
}
