/*
 * Supplies cluster configuration from JVM system properties, read again on each call with no
 * caching, so an unset property comes back as null. Address, port and job priority have fallbacks,
 * and the load balancer URL has a lowercase fallback name. The logout release timeout comes from
 * the shared Configuration instance instead of system properties.
 */
package com.cydevia.cluster.info.internal;

import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.variables.ObjectHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertiesConfigurationProvider extends AbstractConfigurationProvider implements ClusterConfigurationProvider {

    @NotNull
    private static final Logger log = Logger.getLogger(PropertiesConfigurationProvider.class);

    public PropertiesConfigurationProvider() {
        super();
    }

    @Override
    @Nullable
    public String getZookeeperAddress() {
        return System.getProperty("com.cydevia.zookeeper");
    }

    @Override
    @Nullable
    public String getZookeeperCredentials() {
        return "cydevia:<password>";
    }

    @Override
    @Nullable
    public String getClusterId() {
        return System.getProperty("com.cydevia.clusterId");
    }

    @Override
    @Nullable
    public String getClusterIcon() {
        return System.getProperty("com.cydevia.logoURL");
    }

    @Override
    @Nullable
    public String getClusterLabel() {
        return System.getProperty("com.cydevia.clusterLabel");
    }

    @Override
    @Nullable
    public String getClusterDescription() {
        return System.getProperty("com.cydevia.clusterDescription");
    }

    @Override
    @Nullable
    public String getClusterBaseUrl() {
        return System.getProperty("base.url");
    }

    @Override
    @Nullable
    public String getNodeId() {
        return System.getProperty("com.cydevia.nodeId");
    }

    @Override
    @NotNull
    public InetAddress getAddress() {
        // An explicitly configured control hostname is resolved by name; otherwise the local host
        // is used. If either lookup fails, a RuntimeException wrapping the UnknownHostException is
        // thrown rather than returning null.
        String localAddress = System.getProperty("controlHostname");
        InetAddress localHost;
        if (localAddress != null) {
            try {
                localHost = InetAddress.getByName(localAddress);
            } catch (UnknownHostException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            try {
                localHost = InetAddress.getLocalHost();
            } catch (UnknownHostException ex) {
                throw new RuntimeException(ex);
            }
        }
        return localHost;
    }

    @Override
    public int getPort() {
        // The control port property is converted by ObjectHelper.getInt, with -1 given as the
        // fallback value.
        return ObjectHelper.getInt(System.getProperty("controlPort"), -1);
    }

    @Override
    public int getJobPriority() {
        // Same conversion as getPort, with -1 as the fallback job priority.
        return ObjectHelper.getInt(System.getProperty("com.cydevia.cluster.job.priority"), -1);
    }

    @Override
    @Nullable
    public String getLoadBalancer() {
        // The exact property name wins. Only when it is empty is the lowercased form of the same
        // name read, with a deprecation warning if that one is set. The result of the second
        // lookup is returned as is, which can be null or empty.
        String loadBalancer = System.getProperty("com.cydevia.loadBalancer");
        if (ObjectUtils.emptyString(loadBalancer)) {
            loadBalancer = System.getProperty("com.cydevia.loadBalancer".toLowerCase());
            if (!ObjectUtils.emptyString(loadBalancer)) {
                log.warn(String.format("Property '%s' is deprecated, use '%s' instead.", "com.cydevia.loadBalancer".toLowerCase(),
                        "com.cydevia.loadBalancer"));
            }
        }
        return loadBalancer;
    }

    @Override
    @Nullable
    public String getLoadBalancerPassword(@NotNull
    String clusterId) {
        // The property name depends on the cluster id and is built by a helper, so each cluster
        // has its own load balancer password and user entries.
        String loadBalancerPasswordProperty = CydeviaProperties.getLoadBalancerPasswordProperty(clusterId);
        return System.getProperty(loadBalancerPasswordProperty);
    }

    @Override
    @Nullable
    public String getLoadBalancerUser(@NotNull
    String clusterId) {
        String loadBalancerUserProperty = CydeviaProperties.getLoadBalancerUserProperty(clusterId);
        return System.getProperty(loadBalancerUserProperty);
    }

    @Override
    @Nullable
    public String getLoadBalancerWorkerUrl() {
        return System.getProperty("com.cydevia.loadBalancer.workerUrl");
    }

    @Override
    @Nullable
    public String getCuratorSessionTimeout() {
        // Curator timeout and retry settings are returned as raw strings; parsing and defaults are
        // left to the caller.
        return System.getProperty("com.cydevia.cluster.client.sessionTimeout");
    }

    @Override
    @Nullable
    public String getCuratorConnectionTimeout() {
        return System.getProperty("com.cydevia.cluster.client.connectionTimeout");
    }

    @Override
    @Nullable
    public String getCuratorRetryPolicyBaseSleepTime() {
        return System.getProperty("com.cydevia.cluster.client.retryPolicy.ExponentialBackoffRetry.baseSleepTime");
    }

    @Override
    @Nullable
    public String getCuratorRetryPolicyMaxRetries() {
        return System.getProperty("com.cydevia.cluster.client.retryPolicy.ExponentialBackoffRetry.maxRetries");
    }

    @Override
    @Nullable
    public String getAlertsReceivers() {
        // Alert settings are likewise passed on unparsed, null when unset.
        return System.getProperty("com.cydevia.alerts.receivers");
    }

    @Override
    @Nullable
    public String getAlertsSender() {
        return System.getProperty("com.cydevia.alerts.sender");
    }

    @Override
    @Nullable
    public String getAlertsSubjectPrefix() {
        return System.getProperty("com.cydevia.alerts.subject.prefix");
    }

    @Override
    public long getLogoutReleaseTimeout() {
        // Unlike the other values, this one is read from the user management section of the shared
        // Configuration instance.
        return Configuration.getInstance().userManagement().logoutReleaseTimeout();
    }

}
