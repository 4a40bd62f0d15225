/*
 * Immutable cluster description that fills in defaults for a missing icon or label. Equality and
 * hashing use only id and base URL, so instances differing in label, icon or description compare
 * equal.
 */
package com.cydevia.cluster.info.internal;

import com.cydevia.cluster.info.ClusterInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClusterInfoImpl implements ClusterInfo {
  private static final long serialVersionUID = 1L;

  @NotNull
  private final String id;

  @NotNull
  private final String label;

  @Nullable
  private final String description;

  @NotNull
  private final String baseUrl;

  @NotNull
  private final String icon;

  @Nullable
  private final String loadBalancerManagerUrl;

  public ClusterInfoImpl(@NotNull String id,
                         @NotNull String baseUrl,
                         @Nullable String icon,
                         @Nullable String label,
                         @Nullable String description,
                         @Nullable String loadBalancerManagerUrl) {
    this.id = id;
    this.baseUrl = baseUrl;
    // A null icon falls back to a fixed logo path and a null label to the id, keeping both
    // @NotNull getters non-null.
    this.icon = icon == null ? "/cydevia/ria/images/logos/repo_logo.png" : icon;
    this.label = label != null ? label : id;
    this.description = description;
    this.loadBalancerManagerUrl = loadBalancerManagerUrl;
  }

  @Override
  @NotNull
  public String getId() {
    return id;
  }

  @Override
  @NotNull
  public String getIcon() {
    return icon;
  }

  @Override
  @NotNull
  public String getLabel() {
    return label;
  }

  @Override
  @Nullable
  public String getDescription() {
    return description;
  }

  @Override
  @NotNull
  public String getBaseUrl() {
    return baseUrl;
  }

  @Override
  @NotNull
  public String getCydeviaUrl() {
    return addPath(baseUrl, "cydevia");
  }

  private static String addPath(@NotNull String url, @NotNull String path) {
    return url.endsWith("/") ? url + path : url + "/" + path;
  }

  @Override
  @Nullable
  public String getLoadBalancerManagerUrl() {
    return loadBalancerManagerUrl;
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals; for an id hash of 1 and a baseUrl hash of 2 the result
    // is 7*(7*7+1)+2 = 352.
    int result = 7;
    result = 7 * result + id.hashCode();
    result = 7 * result + baseUrl.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object o) {
    // Accepts any ClusterInfo implementation, comparing through its getters; null fails instanceof
    // and yields false.
    if (!(o instanceof ClusterInfo)) {
      return false;
    }

    ClusterInfo other = (ClusterInfo) o;

    if (id.equals(other.getId())
      && baseUrl.equals(other.getBaseUrl())) {
      return true;
    }

    return false;
  }

  @Override
  public String toString() {
    return String.format("%s:%s:%s", getId(), getLabel(), getBaseUrl());
  }
}
