package com.cydevia.cluster.info;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Represents property that may be assigned to cluster node.
 *
 * @param <T> property type.
 */
public class NodeProperty<T> {

  @NotNull
  private final String id;

  /**
   * The constructor is private, so the property set stays closed to the constants and nested
   * classes of this type.
   */
  private NodeProperty(@NotNull String id) {
    this.id = id;
  }

  /**
   * Gets property id.
   *
   * @return id
   */
  @NotNull
  public String getId() {
    return id;
  }

  /**
   * Constant for property provided to {@link ClusterInfoService#getActiveNodes()}. <br/>
   * Value of this property is {@link ClusterNode#getClusterId()}.
   */
  @NotNull
  public static final NodeProperty<String> CLUSTER_ID = new StringNodeProperty("com.cydevia.clusterId");

  /**
   * Constant for property provided to {@link ClusterInfoService#getActiveNodes()}. <br/>
   * Value of this property is {@link ClusterNode#getNodeId()}.
   */
  @NotNull
  public static final NodeProperty<String> NODE_ID = new StringNodeProperty("com.cydevia.nodeId");

  /**
   * Constant for property provided to {@link ClusterInfoService#getActiveNodes()}. <br/>
   * Value of this property is load balancer id.
   */
  @NotNull
  public static final NodeProperty<String> LOAD_BALANCER = new StringNodeProperty("loadBalancer");

  /**
   * Constant for property provided to {@link ClusterInfoService#getActiveNodes()}. <br/>
   * Value of this property is worker url.
   */
  @NotNull
  public static final NodeProperty<String> LOAD_BALANCER_WORKER_URL = new StringNodeProperty("loadBalancer.workerUrl");

  /**
   * Constant for property provided to {@link ClusterInfoService#getActiveNodes()}. <br/>
   * Value of this property is {@link ClusterNode} address.
   */
  @NotNull
  public static final NodeProperty<InetAddress> INET_ADDRESS = new NodeProperty<InetAddress>("controlHostname") {
    @NotNull
    @Override
    public InetAddress fromString(@NotNull String value) {
      try {
        // This call may do a DNS lookup and so block. An unresolvable name is rethrown unchecked,
        // which keeps the signature free of checked exceptions.
        return InetAddress.getByName(value);
      } catch (UnknownHostException ex) {
        throw new RuntimeException(ex);
      }
    }

    @NotNull
    @Override
    public String toString(@NotNull InetAddress value) {
      // Stores the host name, not the literal address, so reading it back goes through a lookup
      // again in fromString.
      return value.getHostName();
    }
  };

  /**
   * Constant for property provided to {@link ClusterInfoService#getActiveNodes()}. <br/>
   * Value of this property is {@link ClusterNode} port.
   */
  @NotNull
  public static final NodeProperty<Integer> PORT = new NodeProperty<Integer>("controlPort") {
    @NotNull
    @Override
    public Integer fromString(@NotNull String value) {
      // A non-numeric value throws NumberFormatException, for example "80a". A value such as
      // "8080" gives 8080.
      return Integer.valueOf(value);
    }
  };

  /**
   * Constant for property provided to {@link ClusterInfoService#getActiveNodes()}. <br/>
   * Value of this property is {@link ClusterNode} job priority.
   */
  @NotNull
  public static final NodeProperty<Integer> JOB_PRIORITY = new NodeProperty<Integer>("com.cydevia.cluster.job.priority") {
    @NotNull
    @Override
    public Integer fromString(@NotNull String value) {
      return Integer.valueOf(value);
    }
  };

  /**
   * Constant for property provided to {@link ClusterInfoService#getActiveNodes()}. <br/>
   * Value of this property is {@link ClusterNode} load.
   */
  @NotNull
  public static final NodeProperty<Double> LOAD = new NodeProperty<Double>("load") {
    @NotNull
    @Override
    public Double fromString(@NotNull String value) {
      return Double.valueOf(value);
    }
  };

  /**
   * Constant for property provided to {@link ClusterInfoService#getActiveNodes()}. <br/>
   * Value of this property is planned shutdown status of {@link ClusterNode}.
   */
  @NotNull
  public static final NodeProperty<Boolean> PLANNED_SHUTDOWN = new BooleanNodeProperty("plannedShutdown");

  /**
   * Set of all valid properties.
   */
  @NotNull
  private static final Set<NodeProperty<?>> ALL_PROPERTIES;

  static {
    // A LinkedHashSet keeps the declaration order, so iterating getProperties() always yields
    // CLUSTER_ID first and PLANNED_SHUTDOWN last. A new constant is only reported by
    // getProperties() once it is added to this list.
    Set<NodeProperty<?>> modifiableAllProperties = new LinkedHashSet<>(Arrays.asList(
      CLUSTER_ID, NODE_ID,
      LOAD_BALANCER, LOAD_BALANCER_WORKER_URL,
      INET_ADDRESS, PORT,
      JOB_PRIORITY,
      LOAD,
      PLANNED_SHUTDOWN));

    // The set is wrapped as unmodifiable, so callers of getProperties() cannot add or remove
    // properties at runtime.
    ALL_PROPERTIES = Collections.unmodifiableSet(modifiableAllProperties);
  }

  /**
   * Gets set of all valid properties.
   *
   * @return set of all valid properties.
   */
  @NotNull
  public static Set<NodeProperty<?>> getProperties() {
    return ALL_PROPERTIES;
  }

  /**
   * Converts property to string. <br/>
   * Default behaviour is to just run {@link Object#toString()}. <br/>
   * Property can be of simple type as well as complicated one, in this case this method should be overriden.
   *
   * @param value value of property of type <code>T</code>
   * @return property value string value
   */
  @NotNull
  public String toString(@NotNull T value) {
    // Integer, Double and Boolean values round-trip through valueOf with this default, so those
    // constants override only fromString.
    return value.toString();
  }

  /**
   * Converts string to property. <br/>
   * Default behaviour is to cast value to <code>(T) value</code>.
   * It should be overriden if property if of complicated type.
   *
   * @param value property string representation
   * @return property value
   */
  @NotNull
  public T fromString(@NotNull String value) {
    // This is an unchecked cast that erasure turns into a no-op, so a subclass for a non-String
    // type that skips the override hands a String to the caller and fails later with
    // ClassCastException. PORT, LOAD and the other typed constants override it for that reason.
    return (T) value;
  }

  private static class StringNodeProperty extends NodeProperty<String> {
    public StringNodeProperty(@NotNull String id) {
      super(id);
    }

    @Override
    public @NotNull String fromString(@NotNull String value) {
      return value;
    }
  }

  private static class BooleanNodeProperty extends NodeProperty<Boolean> {
    public BooleanNodeProperty(@NotNull String id) {
      super(id);
    }

    @Override
    public @NotNull Boolean fromString(@NotNull String value) {
      // Any text other than "true", ignoring case, becomes false, including "yes" or "1". It never
      // throws.
      return Boolean.valueOf(value);
    }
  }
}
