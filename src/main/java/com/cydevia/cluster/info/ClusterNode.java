package com.cydevia.cluster.info;

import com.cydevia.subterra.base.internal.ClusterNodeId;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Represents node instance.
 */
public interface ClusterNode extends Serializable {

  /**
   * Gets node cluster id.
   *
   * @return node cluster id
   * @see NodeProperty#CLUSTER_ID
   */
  @NotNull
  String getClusterId();

  /**
   * Gets node id.
   *
   * @return node id
   */
  @NotNull
  String getNodeId();

  /**
   * Gets node full id.
   *
   * @return node full id
   */
  @NotNull
  String getFullId();

  /**
   * Converts this node to the internal node id type. Never returns null, so callers need not check
   * the result.
   */
  @NotNull
  ClusterNodeId toClusterNodeId();

}
