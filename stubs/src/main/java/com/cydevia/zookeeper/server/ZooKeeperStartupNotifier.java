package com.cydevia.zookeeper.server;

import java.lang.management.ManagementFactory;
import java.util.concurrent.CountDownLatch;

import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Stand-in for the platform's ZooKeeper start notifier: the embedded server has started when its
 * bean appears in the platform MBean server (domain org.apache.ZooKeeperService).
 */
public final class ZooKeeperStartupNotifier {

    private static final String DOMAIN = "org.apache.ZooKeeperService";

    private ZooKeeperStartupNotifier() {
    }

    /**
     * Makes sure the platform MBean server, where the server registers, exists.
     */
    public static void prepare() {
        ManagementFactory.getPlatformMBeanServer();
    }

    public static void waitUntilStarted() {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        final CountDownLatch started = new CountDownLatch(1);
        NotificationListener listener = (notification, handback) -> {
            if (DOMAIN.equals(((MBeanServerNotification) notification).getMBeanName().getDomain())) {
                started.countDown();
            }
        };
        NotificationFilterSupport filter = new NotificationFilterSupport();
        filter.enableType(MBeanServerNotification.REGISTRATION_NOTIFICATION);
        try {
            server.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, listener, filter, null);
            try {
                if (server.queryNames(new ObjectName(DOMAIN + ":*"), null).isEmpty()) {
                    started.await();
                }
            } finally {
                server.removeNotificationListener(MBeanServerDelegate.DELEGATE_NAME, listener);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
