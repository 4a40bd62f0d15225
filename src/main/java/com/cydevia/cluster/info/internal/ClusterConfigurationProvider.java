package com.cydevia.cluster.info.internal;

import java.net.InetAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Source of the cluster and node settings. A null from one of the nullable getters means the
 * setting is absent. AbstractConfigurationProvider treats a null zookeeper address, cluster id or
 * node id as "not a cluster".
 */
public interface ClusterConfigurationProvider {
  
  @Nullable
  String getZookeeperAddress();
  
  @Nullable
  String getZookeeperCredentials();
  
  @Nullable
  String getClusterId();
  
  @Nullable
  String getClusterIcon();
  
  @Nullable
  String getClusterLabel();
  
  @Nullable
  String getClusterDescription();
  
  @Nullable
  String getClusterBaseUrl();
  
  @Nullable
  String getLoadBalancer();
  
  /**
   * The user and password are set per cluster id; the result is nullable, so callers check it for
   * null.
   */
  @Nullable
  String getLoadBalancerUser(@NotNull String clusterId);
  
  @Nullable
  String getLoadBalancerPassword(@NotNull String clusterId);
  
  @Nullable
  String getLoadBalancerWorkerUrl();
  
  @Nullable
  String getNodeId();
  
  @NotNull
  InetAddress getAddress();
  
  int getPort();
  
  int getJobPriority();
  
  boolean isCluster();
  
  boolean isValid();
  
  /**
   * The curator settings come back as raw strings. Parsing them and supplying defaults is left to
   * the caller.
   */
  @Nullable
  String getCuratorSessionTimeout();
  
  @Nullable
  String getCuratorConnectionTimeout();
  
  @Nullable
  String getCuratorRetryPolicyBaseSleepTime();
  
  @Nullable
  String getCuratorRetryPolicyMaxRetries();
  
  @Nullable
  String getAlertsReceivers();
  
  @Nullable
  String getAlertsSender();
  
  @Nullable
  String getAlertsSubjectPrefix();

  /**
   * Returns timeout after which a node's logout data is released.
   * 
   * @return timeout value
   */
  long getLogoutReleaseTimeout();
}
