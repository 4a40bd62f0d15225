package com.cydevia.cluster.info;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents cluster instance.
 */
public interface ClusterInfo extends Serializable {

  /**
   * Gets id of this nodes' cluster.
   *
   * @return cluster id
   * @see NodeProperty#CLUSTER_ID
   */
  @NotNull
  String getId();

  /**
   * Gets icon for nodes' cluster.
   *
   * @return icon url
   */
  @NotNull
  String getIcon();

  /**
   * Gets human readable label for nodes' cluster.
   *
   * @return label
   */
  @NotNull
  String getLabel();

  /**
   * Gets description of nodes' cluster.
   *
   * @return description
   */
  @Nullable
  String getDescription();

  /**
   * Gets base url of nodes' cluster.
   * Base url is url without context path ('cydevia' or 'cydevia-xxx').
   *
   * @return base url
   */
  @NotNull
  String getBaseUrl();

  /**
   * Gets cydevia url of nodes' cluster.
   * It's just url from {@link #getBaseUrl()} with attached 'cydevia' or 'cydevia-xxx' to the end of the path (depends on installation).
   *
   * @return cydevia url
   */
  @NotNull
  String getCydeviaUrl();

  /**
   * Gets load balancer manager url of nodes' cluster.
   *
   * @return url of load balancer manager assigned to cluster or null there is no load balancer defined for this cluster.
   */
  @Nullable
  String getLoadBalancerManagerUrl();

}
