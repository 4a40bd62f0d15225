package com.cydevia.cluster.info;

import com.cydevia.cluster.coordinator.CoordinatorInfoService;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for working with cluster instance info.
 */
public interface ClusterInfoService {

  /**
   * Gets information about this nodes' cluster.
   *
   * @return cluster info.
   */
  @NotNull
  ClusterInfo getCluster();

  /**
   * Gets information about this node.
   *
   * @return node info.
   */
  @NotNull
  ClusterNode getThisNode();

  /**
   * Gets information about node with given <code>nodeId</code>.
   * It's in context of this nodes cluster.
   *
   * @param nodeId node id
   * @return information about node with provided <code>nodeId</code> or null if node for provided <code>nodeId</code> wasn't found
   */
  @Nullable
  ClusterNode getNode(@NotNull String nodeId);

  /**
   * Gets property for given <code>node</code>.
   *
   * @param node     node to get property for
   * @param property property to get
   * @param <T>      property type
   * @return property value for given <code>node</code>
   */
  @Nullable
  <T> T getNodeProperty(@NotNull ClusterNode node, @NotNull NodeProperty<T> property);

  /**
   * Sets property for given <code>node</code>.
   *
   * @param node     node to set property for
   * @param property property to set
   * @param value    property value to set
   * @param <T>      property type
   */
  <T> void setNodeProperty(@NotNull ClusterNode node, @NotNull NodeProperty<T> property, @Nullable T value);

  /**
   * Gets active nodes in nodes cluster.
   *
   * @return list of active cluster nodes
   */
  @NotNull
  List<ClusterNode> getActiveNodes();

  /**
   * Gets active nodes in nodes cluster, except this node
   *
   * @return list of active cluster nodes, except this node
   */
  @NotNull
  List<ClusterNode> getActiveNodesExceptThisOne();

  /**
   * Gets multi-instance property with given <code>id</code> from multi-instance properties write by cluster configurator.
   *
   * @param id multi-instance property id
   * @return value for given <code>id</code>.
   */
  @Nullable
  String getMultiInstanceProperty(String id);

  /**
   * Converts node to deactivated mode.
   */
  void deactivate();

  /**
   * Gives access to coordinator information for this node's cluster. Never returns null, so
   * callers may chain on the result without a check.
   */
  @NotNull
  CoordinatorInfoService coordinatorInfo();
}
