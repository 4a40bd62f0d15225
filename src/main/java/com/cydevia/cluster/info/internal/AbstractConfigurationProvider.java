/*
 * Decides from the subclass's configuration getters whether this node runs clustered. isCluster
 * returns false when the ZooKeeper address, node id or cluster id is null, and otherwise defers to
 * isValid, which either returns true or throws IllegalStateException.
 */
package com.cydevia.cluster.info.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;

import java.util.regex.Pattern;

public abstract class AbstractConfigurationProvider implements ClusterConfigurationProvider {
  
  @Override
  public boolean isCluster() {
    // Short-circuiting means isValid runs only when all three values are non-null, so empty values
    // or illegal characters surface as exceptions rather than false.
    if (getZookeeperAddress() != null && getNodeId() != null && getClusterId() != null && isValid()) {
      return true;
    }
    
    return false;
  }
  
  @Override
  public boolean isValid() {
    String missingPropertyMessage = "Property %s is missing.";
    String nodeId = getNodeId();
    String clusterId = getClusterId();
    
    if (ObjectUtils.emptyString(getZookeeperAddress())) {
      throw new IllegalStateException(String.format(missingPropertyMessage, "com.cydevia.zookeeper"));
    }
    
    if (ObjectUtils.emptyString(clusterId)) {
      throw new IllegalStateException(String.format(missingPropertyMessage, "com.cydevia.clusterId"));
    }
    
    if (ObjectUtils.emptyString(nodeId)) {
      throw new IllegalStateException(String.format(missingPropertyMessage, "com.cydevia.nodeId"));
    }
    
    // find() succeeds on any single character outside letters, digits, '-', '_' and '.', so
    // "node-1" passes while "node 1" is rejected.
    Pattern pattern = Pattern.compile("[^a-zA-Z0-9\\-_\\.]");
    
    if (nodeId != null) {
      final boolean nodeIdInvalid = pattern.matcher(nodeId).find();
      if (nodeIdInvalid) {
        throw new IllegalStateException("com.cydevia.nodeId property contains illegal character(s).");
      }
    }
    
    if (clusterId != null) {
      final boolean clusterIdValid = pattern.matcher(clusterId).find();
      if (clusterIdValid) {
        // With old.multi-instance.enabled set to true a warning is logged first; the exception is
        // thrown either way.
        if (Boolean.parseBoolean(System.getProperty("old.multi-instance.enabled", "false"))) {
          Logger.getLogger(AbstractConfigurationProvider.class).warn("instance.id property contains illegal character(s).");
        }
        
        throw new IllegalStateException("com.cydevia.clusterId property contains illegal character(s).");
      }
    }
    
    return true;
  }
}
