/*
 * Keeps the state of running jobs in a cluster map store keyed by job id, and turns that store's
 * change events into job listener callbacks. writeJobChange stores a non-terminal state as its
 * enum name and removes the entry for FINISHED or ABORTED. Each registered listener is wrapped in
 * a store listener that parses the stored name back into a state. Node selection is delegated to a
 * LoadJobBalancer built from the same cluster service.
 */
package com.cydevia.cluster.jobs.internal;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.internal.ClusterConfigurationProvider;
import com.cydevia.cluster.jobs.ClusterJobBalancer;
import com.cydevia.cluster.jobs.ClusterJobListener;
import com.cydevia.cluster.jobs.ClusterJobService;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.cluster.store.ClusterStoreEvent;
import com.cydevia.cluster.store.ClusterStoreListener;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.subterra.base.location.ILocation;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ClusterJobServiceImpl implements ClusterJobService
{
	private static Logger log = Logger.getLogger(ClusterJobServiceImpl.class);
	
	@NotNull
	private final ClusterJobBalancer jobBalancer;
	
    /**
     * Maps each job listener to the store listener that wraps it, so removal can detach exactly
     * the wrapper that was registered.
     */
    @NotNull
    private final Map<ClusterJobListener, ClusterStoreListener<String>> listeners = new HashMap<ClusterJobListener, ClusterStoreListener<String>>();

    @NotNull
    private final ClusterMapStore<String> jobStore;

    /**
     * The store lives under the running-jobs location of the configured cluster id. The id is
     * passed through ObjectUtils.notNull before that location is built.
     */
    public ClusterJobServiceImpl(@NotNull ClusterService service, @NotNull ClusterConfigurationProvider configuration)
    {
        String clusterId = ObjectUtils.notNull(configuration.getClusterId());
        ILocation jobPath = service.location().cluster(clusterId).runningJobs();
        jobStore = service.store().createEphemeralMapStore(jobPath, false);
        jobBalancer = new LoadJobBalancer(service);
    }

    @Override
    public void addJobsListener(@NotNull final ClusterJobListener listener)
    {
        ClusterStoreListener<String> storeListener = new ClusterStoreListener<String>()
        {
            @Override
            public void dataChanged(@NotNull ClusterStoreEvent<String> event)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("store event received: " + event);
                }
                String jobId = event.getNodeName();
                // Null data is reported as UNKNOWN. Otherwise the data must be an exact JobStatus
                // constant name, as writeJobChange stores it, or valueOf throws
                // IllegalArgumentException inside this callback.
                ClusterJobListener.JobStatus state = (event.getData() != null) ? ClusterJobListener.JobStatus.valueOf(event
                        .getData()) : ClusterJobListener.JobStatus.UNKNOWN;
                listener.stateChanged(jobId, state);
            }
        };
        jobStore.getListenable().addListener(storeListener);
        // Registering the same listener twice detaches the first wrapper, so one removal stops it.
        ClusterStoreListener<String> previous = listeners.put(listener, storeListener);
        if (previous != null)
        {
            jobStore.getListenable().removeListener(previous);
        }
    }

    @Override
    public void removeJobsListener(@NotNull final ClusterJobListener listener)
    {
        // Removing a listener that was never added finds no wrapper and does nothing.
        ClusterStoreListener<String> storeListener = listeners.remove(listener);
        if (storeListener != null)
        {
            jobStore.getListenable().removeListener(storeListener);
        }
    }

    @Override
    public void writeJobChange(@NotNull String jobId, @NotNull ClusterJobListener.JobStatus state)
    {
        if (log.isDebugEnabled())
        {
            log.debug("writeJobChange: jobId=" + jobId + ", state=" + state);
        }
        // Terminal states delete the entry instead of storing it, so FINISHED and ABORTED never
        // appear as stored data.
        if (state == ClusterJobListener.JobStatus.FINISHED || state == ClusterJobListener.JobStatus.ABORTED)
        {
            jobStore.remove(jobId);
        } 
        else
        {
            // An enum's toString that is not overridden gives the constant name, which
            // JobStatus.valueOf in the listener wrapper parses back.
            jobStore.put(jobId, state.toString());
        }
    }

	@Override
	public @NotNull ClusterNode getIdealNode() 
	{
		return jobBalancer.getIdealNode();
	}
}
