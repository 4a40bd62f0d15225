/*
 * Starts three nodes of cluster "loss", each reaching ZooKeeper through its own Proxy, and cuts
 * their connections one at a time. A log appender on ClusterService counts the "Connection to
 * coordinator has been LOST" messages, which is how the test knows a loss was seen. Node a is
 * restored before the reconnect timeout and must not shut down. Node b stays cut and must shut
 * down with the expected reason. Node c stays cut while the shutdown property is false and must
 * not shut down. The static block sets the timeouts before the cluster service class is loaded.
 */
package com.cydevia.cluster;

import static com.cydevia.cluster.TestCluster.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.cluster.TestCluster.RecordingShutdownService;
import com.cydevia.cluster.internal.ClusterServiceImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

/**
 * A node that loses the coordinator shuts itself down, unless the connection comes back in time
 * or the shutdown is turned off. Each node reaches ZooKeeper through its own cuttable proxy.
 */
class ConnectionLossTest {

    static {
        // read once, when the cluster service is loaded
        System.setProperty("com.cydevia.cluster.client.lostReconnectTimeout", "4000");
        // state changes wait behind listeners that retry ZooKeeper calls: let those give up soon
        System.setProperty("com.cydevia.cluster.client.connectionTimeout", "1000");
        // A short base sleep and a single retry keep each retried ZooKeeper call brief.
        System.setProperty("com.cydevia.cluster.client.retryPolicy.ExponentialBackoffRetry.baseSleepTime", "100");
        System.setProperty("com.cydevia.cluster.client.retryPolicy.ExponentialBackoffRetry.maxRetries", "1");
    }

    /**
     * Set to false only in the last step, and cleared again in that step's finally block.
     */
    private static final String SHUTDOWN_PROPERTY = "com.cydevia.cluster.shutDownWhenConnectionToCoordinatorIsLost";

    /**
     * Incremented on the logging thread and read by await conditions on the test thread, hence
     * atomic.
     */
    private final AtomicInteger losses = new AtomicInteger();

    @Test
    void nodeShutsDownOnlyWhenTheCoordinatorStaysLost() throws Exception {
        TestCluster.startZookeeper();
        Logger.getLogger(ClusterService.class).addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                // The message text is compared exactly; String.valueOf turns a null message into
                // "null" instead of throwing.
                if (String.valueOf(event.getMessage()).equals("Connection to coordinator has been LOST")) {
                    losses.incrementAndGet();
                }
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        Proxy proxyA = new Proxy();
        Proxy proxyB = new Proxy();
        Proxy proxyC = new Proxy();
        RecordingShutdownService shutdownA = new RecordingShutdownService();
        RecordingShutdownService shutdownB = new RecordingShutdownService();
        RecordingShutdownService shutdownC = new RecordingShutdownService();
        // Only a's service is kept, because the test later checks through it that a registered
        // again.
        ClusterServiceImpl a = TestCluster.startNode(node("a", proxyA), shutdownA);
        TestCluster.startNode(node("b", proxyB), shutdownB);
        TestCluster.startNode(node("c", proxyC), shutdownC);

        proxyA.cut();
        // Only a is cut so far, so the first loss message must be a's; restoring it right away
        // lets it reconnect within the 4000 ms reconnect timeout.
        await("a lost", () -> losses.get() == 1);
        proxyA.restore();

        // b is lost after a, so by b's shutdown a's would have come
        proxyB.cut();
        await("b shut down", () -> !shutdownB.shutdowns.isEmpty());
        // b's connection never came back, so exactly one shutdown is recorded, and it carries the
        // connection-loss reason.
        assertEquals(List.of("Shutting Down - connection to coordinator has been lost"), shutdownB.shutdowns);
        assertTrue(shutdownA.shutdowns.isEmpty());
        // Once reconnected, a appears again among the active nodes of cluster "loss", as the
        // coordinator info sees them.
        await("a registered again", () -> a.info().coordinatorInfo().getActiveNodes("loss").contains(a.info().getThisNode()));
        // closed, b reports no more losses
        shutdownB.stop(false);

        // no event tells that a shutdown did not come: c stays lost past the reconnect timeout
        System.setProperty(SHUTDOWN_PROPERTY, "false");
        try {
            // Earlier losses are already counted, so the wait below looks for a count above this
            // snapshot.
            int before = losses.get();
            proxyC.cut();
            await("c lost", () -> losses.get() > before);
            // Sleeps one second past LOST_RECONNECT_TIMEOUT, by which time a shutdown would have
            // been requested if the property did not prevent it.
            Thread.sleep(ClusterServiceImpl.LOST_RECONNECT_TIMEOUT + 1000);
            assertTrue(shutdownC.shutdowns.isEmpty());
        } finally {
            // Cleared in finally, so a failing assertion does not leave shutdown-on-loss turned
            // off for other tests.
            System.clearProperty(SHUTDOWN_PROPERTY);
        }
    }

    /**
     * The node's ZooKeeper address is the proxy's port, not ZooKeeper's, so cutting one proxy cuts
     * just that node; the 1500 ms session timeout is set as well.
     */
    private static TestCluster.NodeConfiguration node(String nodeId, Proxy proxy) throws IOException {
        return TestCluster.node("loss", nodeId).set("com.cydevia.zookeeper", "127.0.0.1:" + proxy.server.getLocalPort())
                .set("com.cydevia.cluster.client.sessionTimeout", "1500");
    }

    /**
     * Forwards connections to ZooKeeper; cut() drops them and refuses new ones until restore().
     */
    private static class Proxy {
        /**
         * Port 0 lets the system pick a free port, bound to loopback with a backlog of 50.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Holds both ends of every forwarded connection so cut() can close them; copy-on-write
         * because the acceptor adds to it while cut() iterates.
         */
        final List<Socket> sockets = new CopyOnWriteArrayList<>();
        /**
         * Volatile, since the test thread flips it and the acceptor thread reads it.
         */
        volatile boolean open = true;

        Proxy() throws IOException {
            // Takes the port after the first colon of TestCluster.zookeeper; the proxy always
            // connects to that port on loopback, whatever host the string names.
            int target = Integer.parseInt(TestCluster.zookeeper.substring(TestCluster.zookeeper.indexOf(':') + 1));
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try {
                        Socket client = server.accept();
                        // While cut, new connections are accepted and closed at once, so the node
                        // sees them dropped rather than left hanging.
                        if (!open) {
                            client.close();
                            continue;
                        }
                        Socket zookeeper = new Socket(InetAddress.getLoopbackAddress(), target);
                        sockets.add(client);
                        sockets.add(zookeeper);
                        // Two pipe threads, one per direction, carry the bytes both ways.
                        pipe(client, zookeeper);
                        pipe(zookeeper, client);
                    } catch (IOException e) {
                        // An IOException from accept or from connecting to ZooKeeper ends the
                        // acceptor thread, and the proxy accepts nothing afterwards.
                        return;
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
        }

        private void pipe(Socket from, Socket to) {
            Thread thread = new Thread(() -> {
                try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                    in.transferTo(out);
                } catch (IOException e) {
                    // connection cut
                }
                // When either direction ends, both sockets are closed, which also stops the pipe
                // running the other way.
                closeAll(List.of(from, to));
            });
            thread.setDaemon(true);
            thread.start();
        }

        void cut() {
            open = false;
            // Closing every forwarded socket makes the pipe threads fail and exit; clearing the
            // list then keeps restore() from carrying stale sockets.
            closeAll(sockets);
            sockets.clear();
        }

        void restore() {
            open = true;
        }

        /**
         * Close errors are ignored because cut() and the pipe threads can close the same socket.
         */
        private static void closeAll(List<Socket> sockets) {
            for (Socket socket : sockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }
}
