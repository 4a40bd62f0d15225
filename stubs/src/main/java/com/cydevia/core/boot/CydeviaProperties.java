package com.cydevia.core.boot;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's property names: a cluster's load balancer user and password.
 */
public final class CydeviaProperties {

    private CydeviaProperties() {
    }

    @NotNull
    public static String getLoadBalancerUserProperty(@NotNull String clusterId) {
        return "com.cydevia.loadBalancer." + clusterId + ".user";
    }

    @NotNull
    public static String getLoadBalancerPasswordProperty(@NotNull String clusterId) {
        return "com.cydevia.loadBalancer." + clusterId + ".password";
    }
}
