/*
 * Serves a balancer-manager page on a loopback HttpServer, starts one node of cluster "lb" whose
 * worker is w1, then starts the coordinator and records the enable and disable POSTs it sends.
 * disabledWorkers is the state the page shows and that the POSTs change. changes lists each
 * accepted POST as worker, disable flag and Authorization header, in the order they arrived. The
 * test checks the POST sent on start, the disable then enable when the node's activity entry goes
 * and comes back, and the final state after the node deactivates.
 */
package com.cydevia.cluster;

import static com.cydevia.cluster.TestCluster.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydevia.cluster.internal.ClusterServiceImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The coordinator drives the cluster's Apache balancer-manager (a page shaped like Apache 2.4's,
 * served on loopback) as nodes leave and return.
 */
class LoadBalancerTest {

    /**
     * A TreeMap, so the page lists the workers in key order, w1 before w2.
     */
    private final Map<String, Boolean> disabledWorkers = new TreeMap<>();

    /**
     * Copy-on-write because the server thread adds entries while await conditions on the test
     * thread read them.
     */
    private final List<String> changes = new CopyOnWriteArrayList<>();

    private HttpServer server;

    @AfterEach
    void stop() {
        // Stops the server with no delay after each test, releasing its port.
        server.stop(0);
    }

    @Test
    void workersFollowTheActiveNodes() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/balancer-manager", this::balancerManager);
        server.start();
        // The port is the one the server picked, since it was bound to port 0.
        String manager = "http://127.0.0.1:" + server.getAddress().getPort() + "/balancer-manager";
        disabledWorkers.put("http://w1.test:8080", false);
        disabledWorkers.put("http://w2.test:8080", false);
        // These credentials are expected in a Basic Authorization header, and the assertion builds
        // that header from the same text.
        System.setProperty("com.cydevia.loadBalancer.lb.user", "balancer");
        System.setProperty("com.cydevia.loadBalancer.lb.password", "secret");

        TestCluster.startZookeeper();
        ClusterServiceImpl node = TestCluster.startNode(TestCluster.node("lb", "n1")
                .set("com.cydevia.loadBalancer", manager).set("com.cydevia.loadBalancer.workerUrl", "http://w1.test:8080"));
        // The coordinator starts after the node, so at its start n1 is already active.
        TestCluster.startCoordinator(new TestCluster.RecordingAnnouncer());
        // w2 has no active node, so the start disables it
        assertEquals(List.of("http://w2.test:8080 1 Basic " + base64("balancer:secret")), changes);

        // the node's entry goes and the node registers again: its worker is disabled, then enabled
        TestCluster.removeActivityEntry(node);
        // Three changes in all: the first from the start, then a disable and an enable of w1.
        await("worker back", () -> changes.size() == 3);
        // The first 21 characters are the worker, a space and the disable flag, so the header is
        // ignored here.
        assertEquals("http://w1.test:8080 1", changes.get(1).substring(0, 21));
        assertEquals("http://w1.test:8080 0", changes.get(2).substring(0, 21));

        node.info().deactivate();
        await("worker disabled", () -> changes.size() == 4);
        // After the node deactivates, both workers end up disabled.
        assertEquals(Map.of("http://w1.test:8080", true, "http://w2.test:8080", true), disabledWorkers);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Synchronized because disabledWorkers is read and changed by each request, and the test
     * thread reads it at the end.
     */
    private synchronized void balancerManager(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = new HashMap<>();
            // Splits the form body on "&" and each pair on the first "=" only, so a value that
            // contains "=" stays whole, then URL-decodes the value.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
            // Only POSTs naming balancer lbcluster and the nonce the page hands out are recorded;
            // any other request changes nothing but still receives the page.
            if (form.get("b").equals("lbcluster") && form.get("nonce").equals("n0nce")) {
                // A disable flag of "1" marks the worker disabled; any other value enables it.
                disabledWorkers.put(form.get("w"), form.get("w_status_D").equals("1"));
                changes.add(form.get("w") + " " + form.get("w_status_D") + " "
                        + exchange.getRequestHeaders().getFirst("Authorization"));
            }
        }
        // The page carries the balancer link with its nonce and a worker table, which is what the
        // coordinator must read to find the balancer name, nonce and workers.
        StringBuilder page = new StringBuilder("<html><head><title>Balancer Manager</title></head><body>"
                + "<h1>Load Balancer Manager for 127.0.0.1</h1><dl><dt>Server Version: Apache/2.4.62 (Debian)</dt></dl>"
                + "<h3>LoadBalancer Status for <a href=\"/balancer-manager?b=lbcluster&amp;nonce=n0nce\">balancer://lbcluster</a></h3>"
                + "<table><tr><th>MaxMembers</th><th>StickySession</th><th>DisableFailover</th><th>Timeout</th>"
                + "<th>FailoverAttempts</th><th>Method</th></tr>"
                + "<tr><td>2 [2 Used]</td><td>(None)</td><td>Off</td><td>0</td><td>1</td><td>byrequests</td></tr></table>"
                + "<table><tr><th>Worker URL</th><th>Route</th><th>RouteRedir</th><th>Factor</th><th>Set</th>"
                + "<th>Status</th><th>Elected</th></tr>");
        for (Map.Entry<String, Boolean> worker : disabledWorkers.entrySet()) {
            // Each worker row links back with the worker as the w parameter and shows "Init Dis"
            // when it is disabled, "Init Ok" otherwise.
            page.append("<tr><td><a href=\"/balancer-manager?b=lbcluster&amp;w=").append(worker.getKey())
                    .append("&amp;nonce=n0nce\">").append(worker.getKey()).append("</a></td><td></td><td></td>")
                    .append("<td>1.00</td><td>0</td><td>").append(worker.getValue() ? "Init Dis " : "Init Ok ")
                    .append("</td><td>0</td></tr>");
        }
        byte[] body = page.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8);
        // The body is built in full first, so its exact length can be sent in the headers.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
