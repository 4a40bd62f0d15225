/*
 * Exercises the cluster services two nodes, a and b of cluster "shared", use together through one
 * ZooKeeper: single-value and map stores with their listeners, exclusive and read-write locks,
 * message topics, job state changes and the choice of ideal node, RPC calls, and the event store's
 * revision tracking. startNodes runs once before all tests. It starts ZooKeeper and both nodes,
 * opens b's RPC listener and waits until each node sees two active nodes. Every test reuses a and
 * b and the locations built by path, and some start further nodes in the same or other clusters.
 * Results that arrive through watchers are polled with TestCluster.await rather than asserted at
 * once.
 */
package com.cydevia.cluster;

import static com.cydevia.cluster.TestCluster.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.cluster.TestCluster.RecordingShutdownService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.NodeProperty;
import com.cydevia.cluster.info.internal.ClusterNodeImpl;
import com.cydevia.cluster.internal.ClusterServiceImpl;
import com.cydevia.cluster.internal.CuratorRunnableWEx;
import com.cydevia.cluster.internal.LocationBuilderImpl;
import com.cydevia.cluster.jobs.ClusterJobListener;
import com.cydevia.cluster.jobs.ClusterJobListener.JobStatus;
import com.cydevia.cluster.messages.ClusterMessage;
import com.cydevia.cluster.messages.ClusterMessageSubscriber;
import com.cydevia.cluster.messages.internal.CuratorMessageService;
import com.cydevia.cluster.rpc.IAccessor;
import com.cydevia.cluster.rpc.RPC;
import com.cydevia.cluster.rpc.internal.RPCImpl;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.cluster.store.ClusterStore;
import com.cydevia.cluster.store.ClusterStoreEvent;
import com.cydevia.cluster.store.EventStoreManager;
import com.cydevia.cluster.store.internal.CleaningMapStoreImpl;
import com.cydevia.cluster.store.internal.CuratorStoreFactory;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.rpc.RPCProvider;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.zookeeper.data.Stat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The services other parts of the platform call on ClusterService, between two nodes of one
 * cluster started as NodeHost starts them.
 */
class SharedServicesTest {

    /**
     * Node a of cluster "shared", started once in startNodes and shared by all tests; path builds
     * its locations through a's location builder.
     */
    private static ClusterServiceImpl a;

    private static ClusterServiceImpl b;

    /**
     * Port that b's RPC listener answers on, taken from b's controlPort setting; the greet result
     * names b's RPC thread with this number.
     */
    private static int portB;

    @BeforeAll
    static void startNodes() throws Exception {
        TestCluster.startZookeeper();
        a = TestCluster.startNode(TestCluster.node("shared", "a"));
        TestCluster.NodeConfiguration configurationB = TestCluster.node("shared", "b")
                .set("com.cydevia.cluster.job.priority", "100");
        b = TestCluster.startNode(configurationB);
        portB = configurationB.getPort();
        // as NodeHost does: loading RPCImpl registers the local handler, then b answers on its port
        Class.forName(RPCImpl.class.getName());
        RPCProvider.getInstance().listen(configurationB.getAddress(), portB);
        // Activity entries reach each node asynchronously, so the tests wait until both nodes list
        // both before running.
        await("both active", () -> a.info().getActiveNodes().size() == 2 && b.info().getActiveNodes().size() == 2);
    }

    /**
     * Both nodes resolve the same ZooKeeper path for a given name, since the cluster id "shared"
     * is fixed here rather than taken from the calling node.
     */
    private static ILocation path(String name) {
        return a.location().cluster("shared").toLocation().append(name);
    }

    @Test
    void storesAreSharedAndTellTheirListeners() throws Exception {
        ClusterStore<String> storeA = a.store().createStore(path("simple"));
        ClusterStore<String> storeB = b.store().createStore(path("simple"));
        List<ClusterStoreEvent<String>> simpleEvents = new CopyOnWriteArrayList<>();
        // Listener is on b's store while the write goes through a's, so the events checked below
        // travel between nodes.
        storeB.getListenable().addListener(simpleEvents::add);
        storeA.put("v1");
        assertEquals("v1", storeB.get());
        await("simple update", () -> simpleEvents.stream().anyMatch(e -> "v1".equals(e.getData())));
        // A put into a single-value store is reported as CHILD_UPDATED, not CHILD_ADDED.
        assertEquals(ClusterStoreEvent.Type.CHILD_UPDATED, simpleEvents.get(0).getType());
        assertTrue(storeB.stat().exists());

        ClusterMapStore<String> mapA = a.store().createMapStore(path("map"));
        ClusterMapStore<String> mapB = b.store().createMapStore(path("map"));
        List<String> mapEvents = new CopyOnWriteArrayList<>();
        // Each event is recorded as "type name=data", so a removal shows up as "CHILD_REMOVED
        // k=null".
        mapB.getListenable().addListener(e -> mapEvents.add(e.getType() + " " + e.getNodeName() + "=" + e.getData()));
        mapA.put("k", "v");
        // Waiting after each change before making the next one keeps the add, update and remove as
        // three separate events in that order.
        await("added", () -> mapEvents.size() == 1);
        mapA.put("k", "w");
        await("updated", () -> mapEvents.size() == 2);
        assertEquals("w", mapB.get("k"));
        mapA.remove("k");
        await("removed", () -> mapEvents.size() == 3);
        assertEquals(List.of("CHILD_ADDED k=v", "CHILD_UPDATED k=w", "CHILD_REMOVED k=null"), mapEvents);
        // tryPut writes only when the key is absent: a's call succeeds, b's then returns false and
        // leaves a's value in place.
        assertTrue(mapA.tryPut("once", "a"));
        assertFalse(mapB.tryPut("once", "b"));
        assertEquals("a", mapB.get("once"));
        assertFalse(mapB.stat("missing").exists());
        assertTrue(mapB.stat("once").exists());

        // Node c gets a RecordingShutdownService so the test can later run its shutdown hooks and
        // end it.
        RecordingShutdownService stopC = new RecordingShutdownService();
        ClusterServiceImpl c = TestCluster.startNode(TestCluster.node("shared", "c"), stopC);
        // Entries of this ephemeral store belong to c; the false argument turns off the reporting
        // of existing entries that the stores at 119 and 121 turn on.
        c.store().createEphemeralMapStore(path("ephemeral"), false).put("c", "here");
        ClusterMapStore<String> ephemeralA = a.store().createMapStore(path("ephemeral"));
        assertEquals("here", ephemeralA.get("c"));
        // a store that reports existing entries tells its first listener, even one added after a
        // second such store of the node has reported them
        ClusterMapStore<String> reporting = b.store().createEphemeralMapStore(path("ephemeral"), true);
        List<String> reported = new CopyOnWriteArrayList<>();
        b.store().<String>createEphemeralMapStore(path("ephemeral"), true).getListenable()
                .addListener(e -> reported.add("second " + e.getNodeName()));
        await("existing entry reported", () -> reported.contains("second c"));
        reporting.getListenable().addListener(e -> reported.add("first " + e.getNodeName()));
        await("existing entry reported to the later listener", () -> reported.contains("first c"));
        // stop(true) marks the shutdown as planned and runs c's hooks; the await then expects c's
        // ephemeral entry to disappear as seen from a.
        stopC.stop(true);
        await("ephemeral entry gone", () -> ephemeralA.get("c") == null);

        mapA.put("old", "x");
        // Auto cleanup is turned on only after "old" was written; b can still read it at once, and
        // the await expects cleanup to empty the map within the 20-second limit.
        mapA.setAutoCleanupEntries(100, 1000, TimeUnit.MILLISECONDS);
        assertEquals("x", mapB.get("old"));
        await("old entries cleaned", mapB::isEmpty);
        mapA.close();

        mapB.put("x", "1");
        mapB.put("y", "2");
        // Removes the map's path together with every entry under it, so a new map store that a
        // opens on the same path starts empty.
        mapB.removeWithChildren();
        assertTrue(a.store().createMapStore(path("map")).isEmpty());

        // an entry written once, then deleted by b while a's cache still holds it (a's ZooKeeper
        // event thread held up), reads as missing at a
        ClusterMapStore<String> cachedA = a.store().createMapStore(path("cached"));
        List<String> cachedEvents = new CopyOnWriteArrayList<>();
        cachedA.getListenable().addListener(e -> cachedEvents.add(e.getNodeName()));
        cachedA.put("k", "v");
        await("cached", () -> cachedEvents.size() == 1);
        // Latch that the watcher below waits on; while it stays closed, a's ZooKeeper event thread
        // is stuck inside that watcher.
        CountDownLatch release = new CountDownLatch(1);
        ((CuratorStoreFactory) a.store()).getClient().execute(new CuratorRunnableWEx<Stat>() {
            @Override
            public Stat runWEx() throws Exception {
                return getCurator().checkExists().usingWatcher((CuratorWatcher) e -> release.await())
                        .forPath(path("hold").getLocationPath());
            }
        });
        b.store().createStore(path("hold")).put("x");
        b.store().createMapStore(path("cached")).remove("k");
        // The finally opens the latch even if the assertion fails, so a's event thread is not left
        // blocked for the later tests.
        try {
            assertNull(cachedA.get("k"));
        } finally {
            release.countDown();
        }
    }

    @Test
    void locksExcludeOtherNodes() throws Exception {
        // Same path on both nodes, so each lock request lands under one ZooKeeper node that
        // assertExclusive counts through a.
        TestCluster.assertExclusive(a.locks().newExclusiveLock(path("lock")), b.locks().newExclusiveLock(path("lock")),
                a, path("lock"));
        ReadWriteLock lockA = a.locks().newReadWriteLock(path("rw"));
        ReadWriteLock lockB = b.locks().newReadWriteLock(path("rw"));
        // Both read locks are held at once here, so readers on different nodes do not exclude each
        // other; they are released before the write check.
        lockA.readLock().lock();
        lockB.readLock().lock();
        lockB.readLock().unlock();
        lockA.readLock().unlock();
        // A read lock held on a keeps b's write lock waiting until it is released.
        TestCluster.assertExclusive(lockA.readLock(), lockB.writeLock(), a, path("rw"));
    }

    @Test
    void messagesReachTheOtherNodesSubscribers() throws Exception {
        // Node in another cluster, "shared-other", which is expected to receive only the global
        // message.
        ClusterServiceImpl other = TestCluster.startNode(TestCluster.node("shared-other", "x"));
        List<String> atA = new CopyOnWriteArrayList<>();
        List<String> atB = new CopyOnWriteArrayList<>();
        List<String> unsubscribed = new CopyOnWriteArrayList<>();
        List<String> atOther = new CopyOnWriteArrayList<>();
        a.messages().subscribe("topic", (ClusterMessage<String> m) -> atA.add(m.getData()));
        b.messages().subscribe("topic", (ClusterMessage<String> m) -> atB.add(m.getData()));
        b.messages().subscribe("other-topic", (ClusterMessage<String> m) -> atB.add("other " + m.getData()));
        ClusterMessageSubscriber<String> leaving = m -> unsubscribed.add(m.getData());
        // Second subscriber to "topic" on b, removed after the first message, so it records only
        // "cluster".
        b.messages().subscribe("topic", leaving);
        other.messages().subscribe("topic", (ClusterMessage<String> m) -> atOther.add(m.getData()));

        // A cluster message reaches b but not the node in the other cluster; the final assertions
        // also expect a's own subscriber to see neither of the messages a publishes.
        a.messages().publishMessage("topic", "cluster");
        await("cluster message", () -> atB.size() == 1);
        b.messages().unsubscribe(leaving);
        a.messages().publishGlobalMessage("topic", "global");
        await("global message", () -> atB.size() == 2 && atOther.size() == 1);
        b.messages().publishMessage("topic", "from b");
        await("b's message at a", () -> atA.size() == 1);
        assertEquals(List.of("cluster", "global"), atB);
        assertEquals(List.of("cluster"), unsubscribed);
        assertEquals(List.of("global"), atOther);
        assertEquals(List.of("from b"), atA);

        // Message services built without a node id (null) refuse publishMessage with
        // IllegalStateException, yet still subscribe and exchange global messages, as the await
        // below checks.
        CuratorMessageService coordinatorMessages = new CuratorMessageService(null, new LocationBuilderImpl(), a.store());
        assertThrows(IllegalStateException.class, () -> coordinatorMessages.publishMessage("topic", "x"));
        List<String> atCoordinator = new CopyOnWriteArrayList<>();
        coordinatorMessages.subscribe("kick", (ClusterMessage<String> m) -> atCoordinator.add(m.getData()));
        new CuratorMessageService(null, new LocationBuilderImpl(), b.store()).publishGlobalMessage("kick", "user");
        await("global message between services without node id", () -> atCoordinator.size() == 1);
    }

    @Test
    void jobStatesReachTheOtherNodesAndIdealNodeFollowsLoad() throws Exception {
        List<String> changes = new CopyOnWriteArrayList<>();
        List<String> removedListenerCalls = new CopyOnWriteArrayList<>();
        // Listeners on b see job changes written at a; the removed one is dropped after the first
        // change and so records only "job1".
        b.jobs().addJobsListener((jobId, state) -> changes.add(jobId + " " + state));
        ClusterJobListener removed = (jobId, state) -> removedListenerCalls.add(jobId);
        b.jobs().addJobsListener(removed);
        a.jobs().writeJobChange("job1", JobStatus.RUNNING);
        await("running", () -> changes.size() == 1);
        b.jobs().removeJobsListener(removed);
        a.jobs().writeJobChange("job1", JobStatus.FINISHED);
        await("finished", () -> changes.size() == 2);
        // FINISHED written at a arrives at b's listener as UNKNOWN.
        assertEquals(List.of("job1 RUNNING", "job1 UNKNOWN"), changes);
        assertEquals(List.of("job1"), removedListenerCalls);

        ClusterNode nodeA = a.info().getThisNode();
        ClusterNode nodeB = b.info().getThisNode();
        // A third node u with job priority -1 joins the cluster; neither getIdealNode call below
        // picks it.
        ClusterServiceImpl unbalanced = TestCluster.startNode(TestCluster.node("shared", "u")
                .set("com.cydevia.cluster.job.priority", "-1"));
        await("u active", () -> a.info().getActiveNodes().size() == 3);
        // With a's load set to 1.0, a picks b; once b's load is raised to 1.5, b picks a.
        a.info().setNodeProperty(nodeA, NodeProperty.LOAD, 1.0);
        assertEquals(nodeB, a.jobs().getIdealNode());
        a.info().setNodeProperty(nodeB, NodeProperty.LOAD, 1.5);
        assertEquals(nodeA, b.jobs().getIdealNode());
        // u is deactivated at the end of this test.
        unbalanced.info().deactivate();

        // A node alone in its own cluster picks itself as ideal node, even with priority -1.
        ClusterServiceImpl alone = TestCluster.startNode(TestCluster.node("shared-alone", "s")
                .set("com.cydevia.cluster.job.priority", "-1"));
        await("s active", () -> alone.info().getActiveNodes().size() == 1);
        assertEquals(alone.info().getThisNode(), alone.jobs().getIdealNode());
    }

    /**
     * Interface whose methods RPC calls by name on the other node.
     */
    public interface Greeter {
        String greet(String name);

        void fail(String message) throws IOException;
    }

    /**
     * Accessor handed to createRPC; the node that runs the call gets the Greeter from getInstance.
     * greet names the current thread, so its result shows where the call ran. fail throws
     * IOException for "io" and IllegalStateException for any other message.
     */
    public static class GreeterAccessor implements IAccessor<Greeter> {
        private static final long serialVersionUID = 1L;

        @Override
        public Greeter getInstance() {
            return new Greeter() {
                @Override
                public String greet(String name) {
                    return "Hello " + name + " from " + Thread.currentThread().getName();
                }

                @Override
                public void fail(String message) throws IOException {
                    if (message.equals("io")) {
                        throw new IOException(message);
                    }
                    throw new IllegalStateException(message);
                }
            };
        }
    }

    @Test
    void rpcRunsTheMethodOnTheOtherNode() throws Exception {
        RPC rpc = a.createRPC(new GreeterAccessor());
        ClusterNode nodeB = b.info().getThisNode();
        // a call carries the caller's login to the other node; one without a user is refused there
        assertThrows(SecurityException.class, () -> rpc.invoke(nodeB, "greet", new Object[] { "you" }));
        ISecurityService security = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
        // Calls below run as a logged-in user, which the remote node requires.
        security.doAsUser(security.login("admin", "secret", null), () -> {
            // The thread name "RPC call <port>" shows the call ran on b's RPC listener.
            assertEquals("Hello you from RPC call " + portB, rpc.invoke(nodeB, "greet", new Object[] { "you" }));
            // An unchecked exception arrives at the caller unchanged; the checked IOException
            // arrives as the cause of a RuntimeException.
            assertEquals("boom", assertThrows(IllegalStateException.class,
                    () -> rpc.invoke(nodeB, "fail", new Object[] { "boom" })).getMessage());
            assertInstanceOf(IOException.class,
                    assertThrows(RuntimeException.class, () -> rpc.invoke(nodeB, "fail", new Object[] { "io" })).getCause());
            // Null arguments count as zero arguments when the method is looked up by name.
            assertTrue(assertThrows(IllegalArgumentException.class, () -> rpc.invoke(nodeB, "wave", null)).getMessage()
                    .startsWith("Method 'wave' with 0 arguments not found"));
            // A node id not in the cluster fails with a RuntimeException whose message names that
            // node id.
            assertEquals("Failed to invoke method greet at ghost", assertThrows(RuntimeException.class,
                    () -> rpc.invoke(new ClusterNodeImpl("shared", "ghost"), "greet", new Object[] { "x" })).getMessage());
            return null;
        });
    }

    @Test
    void eventStoreProcessesEachRevisionOnce() {
        ILocation root = Location.getLocation("/eventStore");
        EventStoreManager manager = EventStoreManager.getInstance(a.store(), root);
        EventStoreManager.Usage event = EventStoreManager.Usage.EVENT;
        // The first check of a revision returns true and any repeat returns false.
        assertTrue(manager.isLocallyProcessed("r7", event, null));
        assertFalse(manager.isLocallyProcessed("r7", event, null));
        // Writing key 7 from b into events/iRevisions fails, so processing "r7" stored the
        // revision there as the number 7.
        assertFalse(new CleaningMapStoreImpl<Serializable>(b.store(), root.append("events").append("iRevisions"),
                root.append("events").append("iRevisionsLast")).tryPut(7L, null));
        assertFalse(manager.isLocallyProcessed("r8", EventStoreManager.Usage.NOTIFICATION, null));
        assertTrue(manager.isLocallyProcessed("b-3", EventStoreManager.Usage.NOTIFICATION, null));
        assertFalse(manager.isLocallyProcessed("b-3", EventStoreManager.Usage.NOTIFICATION, null));
        // With context "x", after "42" is processed, "10" is refused and "43" accepted; "abc" is
        // refused, while a null revision returns true.
        assertTrue(manager.isLocallyProcessed("42", event, "x"));
        assertFalse(manager.isLocallyProcessed("42", event, "x"));
        assertFalse(manager.isLocallyProcessed("10", event, "x"));
        assertTrue(manager.isLocallyProcessed("43", event, "x"));
        assertFalse(manager.isLocallyProcessed("abc", event, null));
        assertTrue(manager.isLocallyProcessed(null, event, null));

        // The external store for EVENT lives under events/external; the same key is absent under
        // notifications/external.
        manager.getExternalStore(event).put("key", "value");
        assertEquals("value", b.store().<String>createMapStore(root.append("events").append("external")).get("key"));
        assertNull(b.store().<String>createMapStore(root.append("notifications").append("external")).get("key"));
        // Once a manager exists for /eventStore, asking for one at another root is expected to
        // throw.
        assertThrows(IllegalStateException.class, () -> EventStoreManager.getInstance(b.store(), root.append("other")));
    }
}
