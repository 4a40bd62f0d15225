package com.cydevia.cluster.coordinator;

import com.cydevia.cluster.info.ClusterInfo;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.NodeProperty;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Coordinator view of clusters, their nodes and shared properties held in the cluster store.
 */
public interface CoordinatorInfoService {

    /**
     * The implementation may return null until it has been initialized.
     */
    @NotNull
    CydeviaAlerter alerter();

    /**
     * @return ids of configured clusters
     */
    @NotNull
    Set<String> getClusterIds();

    /**
     * @param hideEmpty pass true to exclude clusters with no active nodes
     * @return clusters information sorted by cluster labels
     */
    @NotNull
    List<ClusterInfo> getClusters(boolean hideEmpty);

    /**
     * Returns cluster nodes which are currently active
     */
    @NotNull
    Collection<ClusterNode> getActiveNodes(@NotNull String clusterId);

    /**
     * Returns all configured cluster nodes, including the ones which are not active, unlike
     * {@link #getActiveNodes(String)}
     */
    @NotNull
    Collection<ClusterNode> getNodes(@NotNull String clusterId);

    /**
     * The listener is notified when nodes are added to or removed from clusters.
     */
    void addNodesListener(@NotNull ClusterNodesListener listener);

    /**
     * Main purpose is to get 'base.url' property
     * 
     * @param propertyId name of property
     * @return property value or null if property don't exists
     */
    @Nullable
    String getMultiInstanceProperty(@NotNull String propertyId);

    /**
     * Sets shared property among all cluster nodes. Main purpose is to set 'base.url' property
     * 
     * @param propertyId name of property
     * @param value of property or null to remove property
     */
    void setMultiInstanceProperty(@NotNull String propertyId, @Nullable String value);

    /**
     * Set shared properties for the cluster. Note that this method is not safe for concurrent execution.
     */
    void setClusterProperties(@NotNull String clusterId, @NotNull Map<String, String> properties);

    /**
     * Reads cluster specific property
     */
    @Nullable
    String getClusterProperty(@NotNull String clusterId, @NotNull String propertyId);

    /**
     * Reads the property from the node's info map and converts it with the property's fromString;
     * null when the property is not set.
     */
    @Nullable
    <T> T getNodeProperty(@NotNull ClusterNode node, @NotNull NodeProperty<T> property);

}
