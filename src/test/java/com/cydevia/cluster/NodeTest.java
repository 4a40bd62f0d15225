/*
 * Exercises a node's own jobs, each node started through TestCluster as NodeHost starts one. Tests
 * run in the order of their @Order values: the first needs ZooKeeper to be down when its node
 * starts, and each later test calls TestCluster.startZookeeper itself. The tests cover, in turn,
 * waiting for the coordinator and refusing bad settings, the info service, registration within the
 * license limit, licensing data shared with the coordinator, the orderly stop, and the instance
 * Guice provides.
 */
package com.cydevia.cluster;

import static com.cydevia.cluster.TestCluster.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.cluster.TestCluster.NodeConfiguration;
import com.cydevia.cluster.TestCluster.RecordingShutdownService;
import com.cydevia.cluster.info.ClusterInfoService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.NodeProperty;
import com.cydevia.cluster.info.internal.ClusterInfoServiceImpl;
import com.cydevia.cluster.info.internal.ClusterNodeDefinition;
import com.cydevia.cluster.info.internal.ClusterNodeImpl;
import com.cydevia.cluster.internal.ClusterLicenseStore;
import com.cydevia.cluster.internal.ClusterServiceImpl;
import com.cydevia.cluster.internal.ClusterUsersPoolDataStore;
import com.cydevia.cluster.internal.GuiceModule;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.ProductLicense;
import com.cydevia.platform.internal.ReloadTicker;
import com.cydevia.platform.internal.StartupException;
import com.cydevia.platform.internal.User;
import com.cydevia.platform.internal.UsersFile;
import com.google.inject.Guice;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A node's own jobs, each node started as NodeHost starts it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NodeTest {

    @Test
    @Order(1)
    void serviceWaitsForTheCoordinatorAndRefusesBadSettings() throws Exception {
        NodeConfiguration configuration = TestCluster.node("start", "n1");
        // The constructor waits until it can reach ZooKeeper, so it runs on another thread while
        // this one starts ZooKeeper.
        CompletableFuture<ClusterServiceImpl> starting = CompletableFuture.supplyAsync(
                () -> new ClusterServiceImpl(configuration, new RecordingShutdownService()));
        // Not done yet, because ZooKeeper has not been started.
        assertFalse(starting.isDone());
        TestCluster.startZookeeper();
        // Once ZooKeeper is up, construction completes within the 30 seconds allowed and the
        // service is a cluster.
        assertTrue(starting.get(30, TimeUnit.SECONDS).isCluster());

        // An empty NodeConfiguration gives a service that is no cluster, and every accessor then
        // throws IllegalStateException rather than returning null.
        ClusterServiceImpl disabled = new ClusterServiceImpl(new NodeConfiguration(), new RecordingShutdownService());
        assertFalse(disabled.isCluster());
        assertFalse(disabled.isMultiInstance());
        assertThrows(IllegalStateException.class, disabled::store);
        assertThrows(IllegalStateException.class, disabled::locks);
        assertThrows(IllegalStateException.class, disabled::info);
        assertThrows(IllegalStateException.class, disabled::messages);
        assertThrows(IllegalStateException.class, disabled::jobs);
        assertThrows(IllegalStateException.class, () -> disabled.createRPC(() -> "unused"));

        // A slash in the node id fails in the constructor itself, and the message names the
        // property.
        IllegalStateException badId = assertThrows(IllegalStateException.class, () -> new ClusterServiceImpl(
                TestCluster.node("start", "node/1"), new RecordingShutdownService()));
        assertEquals("com.cydevia.nodeId property contains illegal character(s).", badId.getMessage());
    }

    @Test
    @Order(2)
    void infoDescribesTheClusterAndItsNodes() throws Exception {
        TestCluster.startZookeeper();
        ClusterServiceImpl a = TestCluster.startNode(TestCluster.node("info", "a").set("com.cydevia.clusterLabel", "Info"));
        ClusterServiceImpl b = TestCluster.startNode(TestCluster.node("info", "b").set("com.cydevia.clusterLabel", "Info"));
        ClusterInfoService info = a.info();
        ClusterNode nodeA = new ClusterNodeImpl("info", "a");
        ClusterNode nodeB = new ClusterNodeImpl("info", "b");
        assertEquals("Info", info.getCluster().getLabel());
        assertEquals("http://info.test:8080/cydevia", info.getCluster().getCydeviaUrl());
        assertEquals(nodeA, info.getThisNode());
        // Waits because b's registration reaches a asynchronously.
        await("b seen by a", () -> info.getActiveNodes().size() == 2);
        assertEquals(List.of(nodeB), info.getActiveNodesExceptThisOne());
        assertEquals(nodeB, info.getNode("b"));
        // An unknown node id gives null while the node runs; after the node stops, the same call
        // throws instead.
        assertNull(info.getNode("c"));

        // A property written through a is read back through b; the others have values a never set
        // here: loopback address, job priority 50, and no planned-shutdown flag while the node
        // runs.
        a.info().setNodeProperty(nodeA, NodeProperty.LOAD, 0.75);
        assertEquals(0.75, b.info().getNodeProperty(nodeA, NodeProperty.LOAD));
        assertEquals(InetAddress.getLoopbackAddress(), b.info().getNodeProperty(nodeA, NodeProperty.INET_ADDRESS));
        assertEquals(50, b.info().getNodeProperty(nodeA, NodeProperty.JOB_PRIORITY));
        assertNull(b.info().getNodeProperty(nodeA, NodeProperty.PLANNED_SHUTDOWN));
        assertEquals("Info", info.coordinatorInfo().getClusterProperty("info", "com.cydevia.clusterLabel"));
        info.coordinatorInfo().setMultiInstanceProperty("base.url", "http://coordinator.test/");
        // A multi-instance property set through one node's coordinator info is visible to another
        // node.
        assertEquals("http://coordinator.test/", b.info().getMultiInstanceProperty("base.url"));

        assertFalse(a.isMultiInstance());
        TestCluster.startNode(TestCluster.node("info2", "c"));
        // a reports multi-instance once a node of a second cluster, info2, has started; await
        // because a learns of it asynchronously.
        await("multi-instance", a::isMultiInstance);
    }

    @Test
    @Order(3)
    void startRegistersTheNodeWithinTheLicenseLimit() throws Exception {
        TestCluster.startZookeeper();
        RecordingShutdownService shutdownA = new RecordingShutdownService();
        ClusterServiceImpl a = TestCluster.startNode(TestCluster.node("reg", "a"), shutdownA);
        ClusterNode nodeA = a.info().getThisNode();
        await("a active on a", () -> a.info().getActiveNodes().contains(nodeA));
        assertTrue(a.info().coordinatorInfo().getActiveNodes("reg").contains(nodeA));
        // Registration publishes the cluster's base.url property, and with no label configured the
        // cluster label falls back to the id.
        assertEquals("http://reg.test:8080", a.info().coordinatorInfo().getClusterProperty("reg", "base.url"));
        assertEquals(a.info().getCluster().getLabel(), "reg");

        ClusterInfoServiceImpl infoA = (ClusterInfoServiceImpl) a.info();
        // A definition for a node of another cluster is refused with StartupException when a's
        // info service is asked to start it.
        ClusterNodeDefinition foreign = new ClusterNodeDefinition(new ClusterNodeImpl("other", "a"),
                InetAddress.getLoopbackAddress(), 1, 1, null);
        assertThrows(StartupException.class, () -> infoA.startNode(foreign, LicenseSecurityManager.getLicenseManager()));

        // the node's activity entry vanishes: it registers again
        TestCluster.removeActivityEntry(a);
        // Waits until a appears among the coordinator's active nodes again.
        await("a registered again", () -> a.info().coordinatorInfo().getActiveNodes("reg").contains(nodeA));

        RecordingShutdownService shutdownB = new RecordingShutdownService();
        TestCluster.startNode(TestCluster.node("reg", "b"), shutdownB);
        // Counts the active nodes of every cluster the coordinator knows, including other tests'
        // nodes still running.
        int running = 0;
        for (String clusterId : a.info().coordinatorInfo().getClusterIds()) {
            running += a.info().coordinatorInfo().getActiveNodes(clusterId).size();
        }
        LicenseSecurityManager.ProductActivator activator =
                (LicenseSecurityManager.ProductActivator) LicenseSecurityManager.getLicenseManager().getActivator();
        // A limit of one below the running count must shut down nodes: a's first recorded reason
        // and b's only one must be the limit message.
        activator.activate(license("runningNodesLimit=" + (running - 1)));
        String reason = "License does not allow more than " + (running - 1) + " running instance(s)";
        assertEquals(reason, shutdownA.shutdowns.get(0));
        assertEquals(List.of(reason), shutdownB.shutdowns);
        // A node started while over the limit is refused with the same reason prefixed by "Start
        // Failed: ".
        StartupException refused = assertThrows(StartupException.class,
                () -> TestCluster.startNode(TestCluster.node("reg", "c")));
        assertEquals("Start Failed: License does not allow more than " + (running - 1) + " running instance(s)",
                refused.getMessage());
        // An empty license removes the limit, so d starts and b records no second shutdown.
        activator.activate(license(""));
        TestCluster.startNode(TestCluster.node("reg", "d"));
        assertEquals(List.of(reason), shutdownB.shutdowns);
    }

    /**
     * Builds a ProductLicense with no file behind it and loads the given text as its license
     * content.
     */
    private static ProductLicense license(String text) throws IOException {
        ProductLicense license = new ProductLicense(null);
        license.getLicenseFile().load(StreamUtils.getStringInputStream(text));
        return license;
    }

    @Test
    @Order(4)
    void clusterLicensingIsSharedWithTheCoordinator() throws Exception {
        TestCluster.startCoordinator(new TestCluster.RecordingAnnouncer());
        ClusterServiceImpl a = TestCluster.startNode(TestCluster.node("lic", "a"));
        ClusterServiceImpl b = TestCluster.startNode(TestCluster.node("lic", "b"));
        ClusterLicenseStore store = new ClusterLicenseStore();
        store.setClusterService(a);
        // The store reads its data through service a, and the coordinator started just above
        // supplies the users list that holds only admin.
        store.init(null);
        assertEquals("admin\n", store.loadUsersFile().toString());
        UsersFile changed = new UsersFile();
        changed.load("admin\nuser1\n");
        store.saveUsersFile(changed);
        File usersFile = new File(TestCluster.folder, "license/users");
        // The saved users list reaches the license/users file under TestCluster.folder
        // asynchronously, hence the wait.
        await("users file written back", () -> read(usersFile).equals("admin\nuser1\n"));

        AtomicBoolean licenseChanged = new AtomicBoolean();
        // Writing a new license through a's store fires the listener, while getProductLicense
        // stays null before and after.
        store.addLicenseListener(() -> licenseChanged.set(true));
        assertNull(store.getProductLicense());
        a.store().createStore(a.location().licensing().license()).put("runningNodesLimit=5\n");
        await("license change", licenseChanged::get);
        assertNull(store.getProductLicense());

        ClusterLicenseStore storeB = new ClusterLicenseStore();
        storeB.setClusterService(b);
        storeB.init(null);
        // The exclusive locks from two stores on different nodes exclude each other on the users
        // lock location.
        TestCluster.assertExclusive(store.getExclusiveLock(), storeB.getExclusiveLock(), a, a.location().licensing().usersLock());

        ClusterUsersPoolDataStore poolA = new ClusterUsersPoolDataStore(a);
        ClusterUsersPoolDataStore poolB = new ClusterUsersPoolDataStore(b);
        List<ReloadTicker> reloads = new CopyOnWriteArrayList<>();
        poolB.registerDataReloadedListener(reloads::add);
        // The write lock is taken twice and released once; the data written through a is then read
        // straight through b.
        poolA.writeLock();
        poolA.writeLock();
        poolA.getUsersMap().put("user1", new User("user1", a.info().getThisNode().toClusterNodeId()));
        poolA.getPoolGroupPeaksMap().put("group", 3);
        poolA.setInitialized(true);
        poolA.writeUnlock();
        assertTrue(poolB.getUsersMap().containsKey("user1"));
        assertEquals(3, poolB.getPoolGroupPeaksMap().get("group"));
        assertTrue(poolB.isInitialized());
        // Reporting a reload through a notifies b's registered listener, which the wait below
        // checks.
        poolA.dataReloaded(true);
        await("reload seen by b", () -> reloads.size() == 1);
        // b can then take and release its read lock.
        poolB.readLock();
        poolB.readUnlock();
    }

    /**
     * An unreadable or missing file reads as empty, so the await keeps polling until the file has
     * been written.
     */
    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    @Order(5)
    void orderlyStopDeactivatesTheNodeAndClosesTheClient() throws Exception {
        TestCluster.startZookeeper();
        RecordingShutdownService shutdownA = new RecordingShutdownService();
        ClusterServiceImpl a = TestCluster.startNode(TestCluster.node("stop", "a"), shutdownA);
        ClusterServiceImpl b = TestCluster.startNode(TestCluster.node("stop", "b"));
        ClusterNode nodeA = a.info().getThisNode();
        await("a seen by b", () -> b.info().getActiveNodes().contains(nodeA));

        // An orderly stop; b then no longer lists a as active, sees its planned-shutdown flag set,
        // and the coordinator no longer lists it either.
        shutdownA.stop(true);
        await("a gone for b", () -> !b.info().getActiveNodes().contains(nodeA));
        assertEquals(true, b.info().getNodeProperty(nodeA, NodeProperty.PLANNED_SHUTDOWN));
        assertFalse(b.info().coordinatorInfo().getActiveNodes("stop").contains(nodeA));
        // After its stop, a's info service throws on a node lookup instead of returning a node or
        // null.
        assertThrows(IllegalArgumentException.class, () -> a.info().getNode("b"));
    }

    @Test
    @Order(6)
    void guiceGivesTheRegisteredService() throws Exception {
        TestCluster.startZookeeper();
        ClusterServiceImpl service = TestCluster.startNode(TestCluster.node("guice", "a"));
        // An injector built from GuiceModule gives back the very service instance that was
        // started, not a new one.
        assertSame(service, Guice.createInjector(new GuiceModule()).getInstance(ClusterService.class));
    }
}
