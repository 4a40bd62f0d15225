/*
 * Builds the shared test setup: one ZooKeeper per JVM on a free loopback port, with a temporary
 * folder as instance area and a HostSecurityService registered on the platform, and then a
 * coordinator and nodes each built from its own configuration. zookeeperAddress chooses the port
 * lazily and startZookeeper starts ZooKeeper only on its first call, both synchronized on the
 * class. node fills a NodeConfiguration with defaults, and startNode registers the
 * ClusterServiceImpl with the platform before running ClusterNodeStartup. await, assertExclusive
 * and childCount help assert cluster state that changes asynchronously, and the two Recording
 * classes keep what nodes and the coordinator ask of them.
 */
package com.cydevia.cluster;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import com.cydevia.cluster.coordinator.ZookeeperLauncher;
import com.cydevia.cluster.coordinator.internal.CoordinatorServiceImpl;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.internal.PropertiesConfigurationProvider;
import com.cydevia.cluster.internal.ClusterNodeStartup;
import com.cydevia.cluster.internal.ClusterServiceImpl;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.announce.IAnnouncerService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.shutdown.IShutdownService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.function.BooleanSupplier;

import host.HostSecurityService;

/**
 * One ZooKeeper (through the module's ZookeeperLauncher) per test JVM, the coordinator and nodes
 * started as the hosts start them, each node with its own configuration.
 */
public final class TestCluster {

    public static String zookeeper;

    /**
     * Temporary folder for ZooKeeper data and license files, set on the first startZookeeper call.
     */
    public static File folder;

    /**
     * 0 until a port is chosen; after that, every call returns the same address.
     */
    private static int port;

    private static boolean started;

    private TestCluster() {
    }

    /**
     * The address ZooKeeper serves on once started.
     */
    public static synchronized String zookeeperAddress() throws IOException {
        // The port is fixed before ZooKeeper starts, so node can build configurations that point
        // at it first.
        if (port == 0) {
            port = freePort();
            zookeeper = "127.0.0.1:" + port;
        }
        return zookeeper;
    }

    public static synchronized String startZookeeper() throws IOException {
        if (!started) {
            folder = Files.createTempDirectory("cluster-test").toFile();
            // Gives the platform's instance area the temporary folder.
            System.setProperty("osgi.instance.area", folder.getPath());
            // Registered before any node starts; the RPC test looks this service up to log in.
            PlatformContext.getPlatform().registerService(ISecurityService.class, new HostSecurityService());
            zookeeperAddress();
            ZookeeperLauncher launcher = new ZookeeperLauncher();
            launcher.setTickTime(500);
            launcher.setClientPort(port);
            launcher.setDataDir(new File(folder, "zookeeper"));
            launcher.start();
            // Set only after launcher.start returns, so a failed start is tried again on the next
            // call.
            started = true;
        }
        return zookeeper;
    }

    /**
     * The coordinator as CoordinatorHost starts it, with a users file in its license folder.
     */
    public static CoordinatorServiceImpl startCoordinator(IAnnouncerService announcer) throws IOException {
        // The users file, holding the line "admin", and the license folder property are written
        // before init runs.
        startZookeeper();
        File licenseFolder = new File(folder, "license");
        licenseFolder.mkdirs();
        Files.writeString(new File(licenseFolder, "users").toPath(), "admin\n");
        System.setProperty("com.cydevia.licenseFolder", licenseFolder.getPath());
        CoordinatorServiceImpl coordinator = new CoordinatorServiceImpl();
        coordinator.setAnnouncerService(announcer);
        coordinator.init(zookeeper);
        return coordinator;
    }

    public static NodeConfiguration node(String clusterId, String nodeId) throws IOException {
        // Defaults: job priority 50, a fresh control port and a base URL derived from the cluster
        // id; callers override them with set, as b does for priority.
        return new NodeConfiguration().set("com.cydevia.zookeeper", zookeeperAddress())
                .set("com.cydevia.clusterId", clusterId).set("com.cydevia.nodeId", nodeId)
                .set("base.url", "http://" + clusterId + ".test:8080").set("controlPort", String.valueOf(freePort()))
                .set("com.cydevia.cluster.job.priority", "50");
    }

    /**
     * A node as NodeHost starts it: the service registered with the platform, then the node
     * startup.
     */
    public static ClusterServiceImpl startNode(NodeConfiguration configuration, IShutdownService shutdownService) {
        // Each call registers its new service under ClusterService before ClusterNodeStartup runs.
        ClusterServiceImpl service = new ClusterServiceImpl(configuration, shutdownService);
        PlatformContext.getPlatform().registerService(ClusterService.class, service);
        new ClusterNodeStartup().start();
        return service;
    }

    public static ClusterServiceImpl startNode(NodeConfiguration configuration) {
        // Uses a shutdown service the caller has no handle to, so these nodes cannot be stopped
        // through stop.
        return startNode(configuration, new RecordingShutdownService());
    }

    /**
     * Removes the node's entry from its cluster's activity store, as when its session ends.
     */
    public static void removeActivityEntry(ClusterService node) {
        ClusterNode thisNode = node.info().getThisNode();
        // Removes this node's id from the activity map of its own cluster.
        node.store().createMapStore(node.location().cluster(thisNode.getClusterId()).activity()).remove(thisNode.getNodeId());
    }

    public static int freePort() throws IOException {
        // Port 0 asks the system for a free port; the socket is closed on return, so the port is
        // free again for the caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Waits for the condition, failing after 20 seconds.
     */
    public static void await(String what, BooleanSupplier condition) {
        // Checks every 50 ms until 20,000 ms have passed; a condition already true returns at
        // once, and fail ends the loop by throwing.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting: " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the wait as a RuntimeException.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * While the first lock is held the second waits (its request shows under the lock path), and
     * gets the lock once the first is released.
     */
    public static void assertExclusive(Lock first, Lock second, ClusterService service,
            ILocation lockPath) throws Exception {
        // Locking twice and unlocking once shows the lock is reentrant and leaves it held once.
        first.lock();
        first.lock();
        first.unlock();
        // The second lock is requested on another thread, since it blocks until the first is
        // released.
        CompletableFuture<Void> waiting = CompletableFuture.runAsync(() -> {
            second.lock();
            second.unlock();
        });
        // Two children under the lock path: the holder and the waiting request.
        await("second lock request", () -> childCount(service, lockPath) == 2);
        assertFalse(waiting.isDone());
        first.unlock();
        // Fails if the second lock is not taken and released within 10 seconds.
        waiting.get(10, TimeUnit.SECONDS);
    }

    public static int childCount(ClusterService service, ILocation path) {
        // The map store opened for counting is closed in the finally, even if size throws.
        ClusterMapStore<?> store = service.store().createMapStore(path);
        try {
            return store.size();
        } finally {
            store.close();
        }
    }

    /**
     * A node's settings, under the names of the system properties that PropertiesConfigurationProvider
     * reads, but per node.
     */
    public static class NodeConfiguration extends PropertiesConfigurationProvider {
        /**
         * Per-node values replace the system properties the parent class reads, so one JVM can
         * host several differently configured nodes.
         */
        private final Properties settings = new Properties();

        public NodeConfiguration set(String name, String value) {
            settings.setProperty(name, value);
            return this;
        }

        @Override
        public String getZookeeperAddress() {
            return settings.getProperty("com.cydevia.zookeeper");
        }

        @Override
        public String getClusterId() {
            return settings.getProperty("com.cydevia.clusterId");
        }

        @Override
        public String getNodeId() {
            return settings.getProperty("com.cydevia.nodeId");
        }

        @Override
        public String getClusterBaseUrl() {
            return settings.getProperty("base.url");
        }

        @Override
        public String getClusterLabel() {
            return settings.getProperty("com.cydevia.clusterLabel");
        }

        @Override
        public String getLoadBalancer() {
            return settings.getProperty("com.cydevia.loadBalancer");
        }

        @Override
        public String getLoadBalancerWorkerUrl() {
            return settings.getProperty("com.cydevia.loadBalancer.workerUrl");
        }

        @Override
        public InetAddress getAddress() {
            // Every node binds the loopback address.
            return InetAddress.getLoopbackAddress();
        }

        @Override
        public int getPort() {
            // -1 is the default when no controlPort is set.
            return ObjectHelper.getInt(settings.getProperty("controlPort"), -1);
        }

        @Override
        public int getJobPriority() {
            return ObjectHelper.getInt(settings.getProperty("com.cydevia.cluster.job.priority"), -1);
        }

        @Override
        public String getCuratorSessionTimeout() {
            return settings.getProperty("com.cydevia.cluster.client.sessionTimeout");
        }
    }

    /**
     * Shutdown service of a node in a test: records the shutdowns asked for and runs the hooks
     * when the test stops the node.
     */
    public static class RecordingShutdownService implements IShutdownService {
        /**
         * Reasons passed to shutdown; shutdown runs no hooks, only stop does.
         */
        public final List<String> shutdowns = new CopyOnWriteArrayList<>();
        private final List<Runnable> hooks = new CopyOnWriteArrayList<>();
        /**
         * Written by stop and possibly read from other threads, hence volatile.
         */
        private volatile boolean planned;

        @Override
        public void registerShutdownHook(Runnable hook) {
            hooks.add(hook);
        }

        @Override
        public void unregisterShutdownHook(Runnable hook) {
            hooks.remove(hook);
        }

        @Override
        public void shutdown(String reason) {
            shutdowns.add(reason);
        }

        @Override
        public boolean isPlannedShutdown() {
            return planned;
        }

        public void stop(boolean plannedShutdown) {
            // Set before the hooks run, so each hook's call to isPlannedShutdown sees the value.
            planned = plannedShutdown;
            for (Runnable hook : hooks) {
                hook.run();
            }
        }
    }

    public static class RecordingAnnouncer implements IAnnouncerService {
        /**
         * Every announcement sent, kept in order; the channel is not stored.
         */
        public final List<Announcement> sent = new CopyOnWriteArrayList<>();

        @Override
        public void sendAnnouncement(String channel, Announcement announcement) {
            sent.add(announcement);
        }
    }
}
