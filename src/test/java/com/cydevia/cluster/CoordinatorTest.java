/*
 * Starts one coordinator for the whole class, with a RecordingAnnouncer that keeps every
 * announcement sent, and a separate CuratorClient for reading ZooKeeper directly. The system
 * properties set before the start supply the base URL the coordinator publishes, the alert
 * receivers and subject prefix, and the logout release timeout. Each test uses its own cluster ids
 * (mon1 to mon4, alert, slots, kick), so the tests share the coordinator but not their nodes. The
 * tests then wait, through await, for the asynchronous results: published licensing data, cluster
 * and node information, monitoring rows, alerts for departed nodes, freed user slots and logout
 * messages.
 */
package com.cydevia.cluster;

import static com.cydevia.cluster.TestCluster.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.cluster.TestCluster.RecordingAnnouncer;
import com.cydevia.cluster.TestCluster.RecordingShutdownService;
import com.cydevia.cluster.coordinator.CoordinatorInfoService;
import com.cydevia.cluster.coordinator.internal.CoordinatorInfoServiceImpl;
import com.cydevia.cluster.coordinator.internal.CoordinatorServiceImpl;
import com.cydevia.cluster.coordinator.internal.CydeviaAlerterImpl;
import com.cydevia.cluster.coordinator.internal.MonitoringData;
import com.cydevia.cluster.info.ClusterInfo;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.NodeProperty;
import com.cydevia.cluster.info.internal.ClusterNodeImpl;
import com.cydevia.cluster.info.internal.PropertiesConfigurationProvider;
import com.cydevia.cluster.internal.ClusterServiceImpl;
import com.cydevia.cluster.internal.ClusterUsersPoolDataStore;
import com.cydevia.cluster.internal.CuratorClient;
import com.cydevia.cluster.internal.CuratorRunnableWEx;
import com.cydevia.cluster.internal.SingleUserDigestACLProvider;
import com.cydevia.cluster.messages.ClusterMessage;
import com.cydevia.cluster.messages.Topic;
import com.cydevia.cluster.store.ClusterStoreFactory;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.LocalLicenseStore;
import com.cydevia.platform.internal.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.zookeeper.data.ACL;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The coordinator's jobs, started as CoordinatorHost starts it, with nodes started as NodeHost
 * starts them.
 */
class CoordinatorTest {

    /**
     * Shared by every test, so alertsOf has to pick out one cluster's alerts from all those
     * recorded.
     */
    private static final RecordingAnnouncer announcer = new RecordingAnnouncer();

    private static CoordinatorServiceImpl coordinator;

    private static CuratorClient client;

    @BeforeAll
    static void startCoordinator() throws Exception {
        // Must be set before the coordinator starts, because the start publishes it as the
        // base.url multi-instance property that the first test reads back.
        System.setProperty("base.url", "http://coordinator.test/");
        System.setProperty("com.cydevia.alerts.receivers", "ops@example.com, admin@example.com");
        System.setProperty("com.cydevia.alerts.subject.prefix", "[TEST]");
        System.setProperty("com.cydevia.logoutReleaseTimeout", "1000");
        coordinator = TestCluster.startCoordinator(announcer);
        // A separate client, not the coordinator's own, used to inspect what the coordinator
        // wrote.
        client = new CuratorClient(TestCluster.zookeeper, new PropertiesConfigurationProvider());
        client.start();
    }

    @Test
    void startPublishesLicensingDataUnderTheDigestAcl() throws Exception {
        // Reads the root node's ACL with a raw Curator call run through the client; it must equal
        // what SingleUserDigestACLProvider gives for the configured credentials.
        List<ACL> rootAcl = client.execute(new CuratorRunnableWEx<List<ACL>>() {
            @Override
            public List<ACL> runWEx() throws Exception {
                return getCurator().getACL().forPath("/");
            }
        });
        String credentials = new PropertiesConfigurationProvider().getZookeeperCredentials();
        assertEquals(new SingleUserDigestACLProvider(credentials).getAclForPath("/"), rootAcl);

        ClusterStoreFactory store = client.getStoreFactory();
        // The published users list holds only admin.
        assertEquals("admin\n", store.createStore(store.location().licensing().users()).get());
        Serializable hardwareKey = store.createStore(store.location().licensing().hardwareKey()).get();
        assertTrue(hardwareKey instanceof String && !((String) hardwareKey).isEmpty());
        // The published hardware key is a non-empty string that differs from the key
        // LocalLicenseStore computes for the local machine.
        assertNotEquals(new LocalLicenseStore(null).getCurrentHardwareKey(), hardwareKey);
        // The pool's stored initialized flag is false, and ClusterUsersPoolDataStore reports the
        // same.
        assertEquals(false, store.createStore(store.location().licensing().usersPool().append("initialized")).get());
        assertFalse(new ClusterUsersPoolDataStore(store, client.getLocksBuilder(), null).isInitialized());

        assertEquals("http://coordinator.test/", coordinator.info().getMultiInstanceProperty("base.url"));
        // Cleared so that a second coordinator starts without a base URL; the finally block puts
        // it back for the other tests.
        System.clearProperty("base.url");
        try {
            CoordinatorServiceImpl second = new CoordinatorServiceImpl();
            second.setAnnouncerService(new RecordingAnnouncer());
            second.init(TestCluster.zookeeper);
            // Both coordinators use the same ZooKeeper, so starting one without base.url removes
            // the value the first one published instead of keeping it.
            assertNull(second.info().getMultiInstanceProperty("base.url"));
        } finally {
            System.setProperty("base.url", "http://coordinator.test/");
        }
    }

    @Test
    void infoAndMonitoringDescribeClustersAndNodes() throws Exception {
        CoordinatorInfoService info = coordinator.info();
        RecordingShutdownService stopped = new RecordingShutdownService();
        // n2 gets a recording shutdown service so it can be stopped later; the other nodes keep
        // running.
        TestCluster.startNode(TestCluster.node("mon1", "n2").set("com.cydevia.clusterLabel", "Zulu"), stopped);
        TestCluster.startNode(TestCluster.node("mon1", "n1").set("com.cydevia.clusterLabel", "Zulu")
                .set("com.cydevia.loadBalancer.workerUrl", "http://w1.test:8080/"));
        TestCluster.startNode(TestCluster.node("mon2", "single"));
        TestCluster.startNode(TestCluster.node("mon3", "balanced").set("com.cydevia.clusterLabel", "Balanced")
                .set("com.cydevia.loadBalancer", "http://lb.test/balancer-manager"));
        // mon4 exists only as cluster properties, with no node started for it.
        info.setClusterProperties("mon4", Map.of("com.cydevia.clusterLabel", "No URL"));
        // An orderly stop of n2, after which the wait holds until mon1 shows a single active node.
        stopped.stop(true);
        await("n2 inactive", () -> info.getActiveNodes("mon1").size() == 1);

        assertTrue(info.getClusterIds().containsAll(List.of("mon1", "mon2", "mon3", "mon4")));
        // Clusters come sorted by label, and mon2, which has no label, shows its id; mon4 is not
        // in this list even though getClusterIds includes it.
        assertEquals(List.of("Balanced", "mon2", "Zulu"), labels(info.getClusters(false)));
        assertEquals("Zulu", info.getClusterProperty("mon1", "com.cydevia.clusterLabel"));
        assertEquals(List.of(new ClusterNodeImpl("mon1", "n1")), new ArrayList<>(info.getActiveNodes("mon1")));
        assertEquals(2, info.getNodes("mon1").size());
        // JOB_PRIORITY reads 50 for n2, which never set it, even though n2 is stopped.
        assertEquals(50, info.getNodeProperty(new ClusterNodeImpl("mon1", "n2"), NodeProperty.JOB_PRIORITY));
        info.setMultiInstanceProperty("shared", "value");
        assertEquals("value", info.getMultiInstanceProperty("shared"));
        // Setting a multi-instance property to null removes it, so reading it back gives null.
        info.setMultiInstanceProperty("shared", null);
        assertNull(info.getMultiInstanceProperty("shared"));
        // reading a property of an unknown node leaves no empty node-info location behind
        assertNull(info.getNodeProperty(new ClusterNodeImpl("mon1", "ghost"), NodeProperty.PORT));
        // Still two nodes, so the failed lookup of ghost created no node entry.
        assertEquals(2, info.getNodes("mon1").size());

        MonitoringData monitoring = new MonitoringData(info);
        assertFalse(monitoring.hasError());
        List<MonitoringData.Instance> instances = new ArrayList<>(monitoring.getInstances());
        // Other tests' clusters also appear in the monitoring data, so only instances whose URL
        // contains "mon" are kept.
        instances.removeIf(i -> !i.getUrl().contains("mon"));
        assertEquals(List.of("Balanced (mon3)", "mon2", "Zulu (mon1)"),
                instances.stream().map(MonitoringData.Instance::getLabel).toList());
        assertTrue(instances.get(0).isCluster());
        assertFalse(instances.get(1).isCluster());
        MonitoringData.Instance zulu = instances.get(2);
        assertTrue(zulu.isCluster() && zulu.isActive());
        // The instance URL is the cluster's Cydevia URL; a node's URL is its load-balancer worker
        // URL followed by cydevia, so n1 has one and n2, which has no worker URL, gets null.
        assertEquals("http://mon1.test:8080/cydevia", zulu.getUrl());
        assertEquals(List.of("n1", "n2"), zulu.getNodes().stream().map(MonitoringData.Node::getLabel).toList());
        assertEquals("http://w1.test:8080/cydevia", zulu.getNodes().get(0).getUrl());
        assertTrue(zulu.getNodes().get(0).isActive());
        assertNull(zulu.getNodes().get(1).getUrl());
        assertFalse(zulu.getNodes().get(1).isActive());

        // The client is closed after the info service has been built on it, so every read fails;
        // MonitoringData then reports an error and no instances instead of throwing.
        CuratorClient closed = new CuratorClient(TestCluster.zookeeper, new PropertiesConfigurationProvider());
        closed.start();
        CoordinatorInfoServiceImpl unreadable = new CoordinatorInfoServiceImpl(closed, new PropertiesConfigurationProvider());
        closed.close();
        MonitoringData failed = new MonitoringData(unreadable);
        assertTrue(failed.hasError());
        assertTrue(failed.getInstances().isEmpty());
    }

    /**
     * Keeps only labels of clusters whose id starts with "mon", in the order getClusters returns
     * them.
     */
    private static List<String> labels(List<ClusterInfo> clusters) {
        List<String> labels = new ArrayList<>();
        for (ClusterInfo cluster : clusters) {
            if (cluster.getId().startsWith("mon")) {
                labels.add(cluster.getLabel());
            }
        }
        return labels;
    }

    @Test
    void nodeThatLeavesWithoutPlannedShutdownRaisesOneAlert() throws Exception {
        RecordingShutdownService planned = new RecordingShutdownService();
        TestCluster.startNode(TestCluster.node("alert", "planned"), planned);
        ClusterServiceImpl returning = TestCluster.startNode(TestCluster.node("alert", "returning"));
        RecordingShutdownService crashed = new RecordingShutdownService();
        TestCluster.startNode(TestCluster.node("alert", "crashed"), crashed);

        // Three ways of leaving: an orderly stop, a lost activity entry after which the node
        // registers again, and a stop with no planned shutdown.
        planned.stop(true);
        TestCluster.removeActivityEntry(returning);
        crashed.stop(false);
        // alerts fire in the order they were scheduled, so the last one tells the others are not coming
        await("alert", () -> !alertsOf("alert").isEmpty());
        // Only the node that left without a planned shutdown raises an alert, and it raises
        // exactly one.
        assertEquals(1, alertsOf("alert").size());
        Announcement alert = alertsOf("alert").get(0);
        assertEquals("[TEST] Cluster alert", alert.getSubject());
        // The comma-separated receivers property, with a space after its comma, gives two
        // receivers without that space.
        assertEquals(List.of("ops@example.com", "admin@example.com"), List.of(alert.getReceivers()));
        assertEquals("text/html", alert.getContentType());
        // The alert content is passed as the failure message, so a mismatch shows the whole text.
        assertTrue(alert.getContent().contains("Node crashed of cluster alert has been deactivated."), alert.getContent());
        // The node that lost its activity entry is active again, so it raised no alert.
        assertTrue(returning.info().getActiveNodes().contains(returning.info().getThisNode()));

        RecordingAnnouncer silent = new RecordingAnnouncer();
        // With no receivers configured, the alerter sends nothing, even for a node that would
        // otherwise be reported.
        CydeviaAlerterImpl withoutReceivers = new CydeviaAlerterImpl(new PropertiesConfigurationProvider() {
            @Override
            public String getAlertsReceivers() {
                return null;
            }
        });
        withoutReceivers.setAnnouncerService(silent);
        withoutReceivers.alertNodeDeactivated(new ClusterNodeImpl("alert", "crashed"));
        assertTrue(silent.sent.isEmpty());
    }

    private static List<Announcement> alertsOf(String clusterId) {
        // The trailing space in the match keeps one cluster id from matching another id that
        // begins with it.
        return announcer.sent.stream().filter(a -> a.getContent().contains("of cluster " + clusterId + " ")).toList();
    }

    @Test
    void departedNodeUserSlotsAreFreedUnlessItReturns() throws Exception {
        ClusterServiceImpl leaving = TestCluster.startNode(TestCluster.node("slots", "leaving"));
        ClusterServiceImpl returning = TestCluster.startNode(TestCluster.node("slots", "returning"));
        ClusterUsersPoolDataStore pool = new ClusterUsersPoolDataStore(returning);
        pool.writeLock();
        // u1 is held by the leaving node and u2 by the returning one, both written under the
        // pool's write lock.
        pool.getUsersMap().put("u1", new User("u1", leaving.info().getThisNode().toClusterNodeId()));
        pool.getUsersMap().put("u2", new User("u2", returning.info().getThisNode().toClusterNodeId()));
        pool.writeUnlock();

        // The returning node loses its activity entry but registers again, while the leaving node
        // deactivates for good, so only u1's slot is freed.
        TestCluster.removeActivityEntry(returning);
        leaving.info().deactivate();
        await("u1 freed", () -> !pool.getUsersMap().containsKey("u1"));
        // u2's slot stays because its node came back.
        assertTrue(pool.getUsersMap().containsKey("u2"));
    }

    @Test
    void kickedUserIsLoggedOutOnTheNodes() throws Exception {
        ClusterServiceImpl node = TestCluster.startNode(TestCluster.node("kick", "n1"));
        List<ClusterMessage<String>> received = new CopyOnWriteArrayList<>();
        // Subscribes to the logout topic on a node, which is where a kicked user's logout arrives.
        node.messages().<String>subscribe(Topic.USER_LOGOUT.getName(), received::add);
        LicenseSecurityManager.kickUser("u1");
        await("logout message", () -> !received.isEmpty());
        // The message data is the kicked user's name, and the message carries no source node id.
        assertEquals("u1", received.get(0).getData());
        assertNull(received.get(0).getSourceNodeId());
    }
}
