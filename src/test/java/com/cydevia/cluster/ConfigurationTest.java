/*
 * Checks, with no ZooKeeper running, three things the cluster jobs rely on: how
 * PropertiesConfigurationProvider judges the ZooKeeper address, cluster id and node id it reads
 * from system properties, how NodeProperty values are turned into strings and back, and which
 * location paths a ClusterServiceImpl builds. Each test sets only the properties it needs, and
 * clear() removes all three afterwards, so no test sees another's settings.
 */
package com.cydevia.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.cluster.info.NodeProperty;
import com.cydevia.cluster.info.internal.ClusterNodeImpl;
import com.cydevia.cluster.info.internal.PropertiesConfigurationProvider;

import java.net.InetAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Rules the jobs rest on that need no ZooKeeper: configuration validation, node property
 * conversions and the location paths.
 */
class ConfigurationTest {

    private final PropertiesConfigurationProvider configuration = new PropertiesConfigurationProvider();

    /**
     * Runs after every test; without it, a property left by one test would decide whether a later
     * test sees a cluster or an error.
     */
    @AfterEach
    void clear() {
        System.clearProperty("com.cydevia.zookeeper");
        System.clearProperty("com.cydevia.clusterId");
        System.clearProperty("com.cydevia.nodeId");
    }

    private void set(String zookeeper, String clusterId, String nodeId) {
        System.setProperty("com.cydevia.zookeeper", zookeeper);
        System.setProperty("com.cydevia.clusterId", clusterId);
        System.setProperty("com.cydevia.nodeId", nodeId);
    }

    @Test
    void missingIdIsNotAClusterAndCompleteSettingsAre() {
        System.setProperty("com.cydevia.zookeeper", "localhost:2181");
        System.setProperty("com.cydevia.nodeId", "n1");
        // With the cluster id unset, isCluster() reports no cluster instead of throwing; the id
        // set next, which holds a hyphen, an underscore and a dot, is accepted.
        assertFalse(configuration.isCluster());
        System.setProperty("com.cydevia.clusterId", "c-1_a.b");
        assertTrue(configuration.isCluster());
    }

    @Test
    void illegalCharacterOrEmptyValueIsAnErrorNamingTheProperty() {
        set("localhost:2181", "c1", "node 1");
        // A space in the node id makes isCluster() itself throw rather than return false, and the
        // message names the offending property.
        assertEquals("com.cydevia.nodeId property contains illegal character(s).",
                assertThrows(IllegalStateException.class, configuration::isCluster).getMessage());
        set("localhost:2181", "c/1", "n1");
        assertEquals("com.cydevia.clusterId property contains illegal character(s).",
                assertThrows(IllegalStateException.class, configuration::isValid).getMessage());
        set("", "c1", "n1");
        // An empty ZooKeeper address counts as missing, which gives a different message from the
        // one for an illegal character.
        assertEquals("Property com.cydevia.zookeeper is missing.",
                assertThrows(IllegalStateException.class, configuration::isValid).getMessage());
    }

    @Test
    void nodePropertyConversions() throws Exception {
        assertEquals(8080, NodeProperty.PORT.fromString("8080"));
        // A port that is not purely numeric fails with NumberFormatException rather than being
        // trimmed or defaulted.
        assertThrows(NumberFormatException.class, () -> NodeProperty.PORT.fromString("80a"));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        String stored = NodeProperty.INET_ADDRESS.toString(loopback);
        // INET_ADDRESS stores the host name, not the literal address, and reading it back resolves
        // that name to the same loopback address; a name that cannot be resolved surfaces as a
        // RuntimeException.
        assertEquals(loopback.getHostName(), stored);
        assertEquals(loopback, NodeProperty.INET_ADDRESS.fromString(stored));
        assertThrows(RuntimeException.class, () -> NodeProperty.INET_ADDRESS.fromString("no-such-host.invalid"));
        // PLANNED_SHUTDOWN reads "yes" as false but accepts upper-case TRUE, so only the word
        // true, in any casing, counts as true.
        assertFalse(NodeProperty.PLANNED_SHUTDOWN.fromString("yes"));
        assertTrue(NodeProperty.PLANNED_SHUTDOWN.fromString("TRUE"));
        assertEquals(0.5, NodeProperty.LOAD.fromString("0.5"));
    }

    @Test
    void locationsOfAServiceWithoutCluster() {
        // None of the three properties is set here, yet location() still hands out the path
        // builder, and the paths depend only on the ids passed in.
        LocationBuilder location = new com.cydevia.cluster.internal.ClusterServiceImpl(configuration,
                new TestCluster.RecordingShutdownService()).location();
        assertEquals("/clusters/c1/info/n2", location.nodeInfo(new ClusterNodeImpl("c1", "n2")).getLocationPath());
        assertEquals("/clusters/c1/activity", location.cluster("c1").activity().getLocationPath());
        assertEquals("/clusters/c1/builds/lock", location.cluster("c1").buildsLock().getLocationPath());
        assertEquals("/clusters/c1/jobResources-lock", location.cluster("c1").jobResourcesLock().getLocationPath());
        assertEquals("/licensing/usersPool-lock", location.licensing().usersPoolLock().getLocationPath());
        assertEquals("/licensing/hardwareKey", location.licensing().hardwareKey().getLocationPath());
        assertEquals("/properties", location.properties().getLocationPath());
        assertEquals("/messages", location.messages().getLocationPath());
    }
}
