/*
 * Implements the cluster service. When the configuration enables clustering, the constructor
 * starts a coordinator client and builds the store factory, locks builder and service delegate
 * from it; otherwise the service is marked disabled and the cluster accessors throw
 * IllegalStateException. A connection listener schedules a shutdown when the coordinator
 * connection is lost and not restored within a timeout, and a shutdown hook deactivates the node
 * and closes the client. The multi-instance flag is kept current by a nodes listener and read
 * under the object's lock.
 */
package com.cydevia.cluster.internal;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.LocationBuilder;
import com.cydevia.cluster.coordinator.ClusterNodesListener;
import com.cydevia.cluster.info.ClusterInfo;
import com.cydevia.cluster.info.ClusterInfoService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.NodeProperty;
import com.cydevia.cluster.info.internal.ClusterConfigurationProvider;
import com.cydevia.cluster.jobs.ClusterJobService;
import com.cydevia.cluster.locks.ClusterLocksBuilder;
import com.cydevia.cluster.messages.ClusterMessageService;
import com.cydevia.cluster.rpc.IAccessor;
import com.cydevia.cluster.rpc.RPC;
import com.cydevia.cluster.rpc.internal.RPCImpl;
import com.cydevia.cluster.store.ClusterStoreFactory;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.ConsoleRedirector;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.shutdown.IShutdownService;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ClusterServiceImpl implements ClusterService {

    @NotNull
    public static final String PATH_PROPERTIES = "/properties";

    /**
     * Grace period in milliseconds between a lost connection and shutdown, read once at class
     * load; 5000 is the fallback passed for an unset property.
     */
    public static final int LOST_RECONNECT_TIMEOUT = ObjectHelper
            .getInt(System.getProperty("com.cydevia.cluster.client.lostReconnectTimeout"), 5000);

    /**
     * Looked up afresh on every state change rather than cached, with true as the fallback.
     */
    private static boolean shutDownWhenConnectionLost() {
        return ObjectHelper.getPBoolean(
                System.getProperty("com.cydevia.cluster.shutDownWhenConnectionToCoordinatorIsLost"), true);
    }

    @NotNull
    private static final Logger log = Logger.getLogger(ClusterService.class);

    private CuratorClient client;
    private ClusterStoreFactory storeFactory;
    private ClusterLocksBuilder locksBuilder;
    private ClusterServiceDelegate delegate;
    @NotNull
    private final ClusterConfigurationProvider configurationProvider;
    @NotNull
    private final IShutdownService shutdownService;
    /**
     * When true, client, storeFactory, locksBuilder and delegate stay null, so checkCluster guards
     * access to them.
     */
    private boolean disabled;

    /**
     * Guarded by this object's monitor through the two synchronized methods.
     */
    private boolean isMultiInstance;

    public ClusterServiceImpl(@NotNull ClusterConfigurationProvider configuration,
            @NotNull IShutdownService shutdownService) {
        this.configurationProvider = configuration;
        this.shutdownService = shutdownService;
        log.info("Initializing cluster service");
        if (configurationProvider.isCluster()) {
            // Sets the property only when it is absent, so a value supplied beforehand is kept.
            if (System.getProperty("curator-dont-log-connection-problems") == null) {
                System.setProperty("curator-dont-log-connection-problems", Boolean.TRUE.toString());
            }
            final String host = ObjectUtils.notNull(configuration.getZookeeperAddress());
            // Whatever the client writes to standard error during startup is captured and returned
            // as s instead of being printed.
            String s = ConsoleRedirector.redirectErr(new Runnable() {
                @Override
                public void run() {
                    client = new CuratorClient(host, configurationProvider);
                    client.start();

                    storeFactory = client.getStoreFactory();

                    locksBuilder = client.getLocksBuilder();

                    delegate = new ClusterServiceDelegate(ClusterServiceImpl.this, configurationProvider,
                            shutdownService, client);

                    // Added last, after delegate exists; the listener's shutdown task reads the
                    // client state and uses the client's scheduler.
                    client.addStateListener(new ConnectionListener());
                }
            });
            if (!s.isEmpty()) {
                log.info("Message from CuratorClient startup: " + s);
            }
            shutdownService.registerShutdownHook(new ClusterShutdownHook());
            // Must follow the runnable, because it relies on the delegate created there.
            initializeIsMultiInstance();
            log.info("Cluster service initialized.");
        } else {
            disabled = true;
            log.info("Cluster service is disabled.");
        }
    }

    private void initializeIsMultiInstance() {
        // The listener is registered before the first computation, so a node change between the
        // two steps still triggers an update.
        delegate.infoService().coordinatorInfo().addNodesListener(new ClusterNodesListener() {
            @Override
            public void nodeRemoved(@NotNull ClusterNode node) {
                updateIsMultiInstance();
            }

            @Override
            public void nodeAdded(@NotNull ClusterNode node) {
                updateIsMultiInstance();
            }
        });
        updateIsMultiInstance();
    }

    @Override
    public boolean isCluster() {
        return !disabled;
    }

    @Override
    public synchronized boolean isMultiInstance() {
        return isMultiInstance;
    }

    private synchronized void updateIsMultiInstance() {
        List<ClusterInfo> clusters = info().coordinatorInfo().getClusters(false);
        // For example, two clusters reported gives true and a single cluster gives false.
        isMultiInstance = isCluster() && clusters.size() > 1;
    }

    @NotNull
    @Override
    public LocationBuilder location() {
        // A new builder on each call, with no cluster check, so it works even when the service is
        // disabled.
        return new LocationBuilderImpl();
    }

    @NotNull
    @Override
    public ClusterStoreFactory store() {
        checkCluster();
        return storeFactory;
    }

    @NotNull
    @Override
    public ClusterLocksBuilder locks() {
        checkCluster();
        return locksBuilder;
    }

    @NotNull
    @Override
    public ClusterJobService jobs() {
        checkCluster();
        return delegate.jobs();
    }

    @NotNull
    @Override
    public ClusterInfoService info() {
        checkCluster();
        return delegate.infoService();
    }

    @NotNull
    @Override
    public ClusterMessageService messages() {
        checkCluster();
        return delegate.messages();
    }

    @NotNull
    @Override
    public RPC createRPC(@NotNull IAccessor<?> accessor) {
        checkCluster();
        return new RPCImpl(this, accessor);
    }

    /**
     * Called first by each accessor that needs the client-backed objects.
     */
    private void checkCluster() {
        if (disabled) {
            throw new IllegalStateException("Cluster is disabled or not configured.");
        }
    }

    private final class ConnectionListener implements ConnectionStateListener {

        /**
         * Pending shutdown task, or null when none is scheduled; only stateChanged reads and
         * writes it.
         */
        private ScheduledFuture<?> actualTask = null;

        @Override public void stateChanged(@NotNull ConnectionStateEvent state) {
            boolean lost = (state == ConnectionStateEvent.LOST);
            if (lost) {
                log.error("Connection to coordinator has been " + state);
            }
            if (shutDownWhenConnectionLost()) {
                if (lost) {
                    // Repeated LOST events while a task is pending do not schedule a second one.
                    if (actualTask == null) {
                        Runnable task = new Runnable() {
                            @Override public void run() {
                                ConnectionStateEvent currentState = client.getState();
                                // check current state due to enqueued task execution and check whether state has not changed since lost notification
                                if (currentState == ConnectionStateEvent.LOST
                                        || currentState == ConnectionStateEvent.DISCONNECTED) { // shutdown
                                    String mesg = "Shutting Down - connection to coordinator has been lost";
                                    log.fatal(mesg);
                                    shutdownService.shutdown(mesg);
                                }
                            }
                        };
                        // With the 5000 ms fallback, the node shuts down about 5 s after LOST
                        // unless a later non-LOST event cancels the task first.
                        actualTask = client.getScheduler().schedule(task, LOST_RECONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
                    }
                } else if (actualTask != null) {
                    // Any other state cancels the pending task, interrupting it if it is already
                    // running, and clears it so the next loss schedules a fresh one.
                    actualTask.cancel(true);
                    actualTask = null;
                }
            }
        }
    }

    private final class ClusterShutdownHook implements Runnable {
        @Override public void run() {
            // Only a planned shutdown sets this node property, and it is set before deactivation.
            if (shutdownService.isPlannedShutdown()) {
                info().setNodeProperty(info().getThisNode(), NodeProperty.PLANNED_SHUTDOWN, true);
            }

            try {
                // A deactivation failure is only logged, so the hook still unregisters itself and
                // closes the client.
                info().deactivate();
                log.info("Node succesfully deactivated");
            } catch (Exception e) {
                // no need to take any action
                log.warn("Node deactivation failed");
                log.debug("Node deactivation failed", e);
            }

            shutdownService.unregisterShutdownHook(this);
            // The client is closed last because the info calls above go through it.
            client.close();
        }
    }

}
