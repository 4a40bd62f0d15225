/*
 * Declares path-addressed storage over ZooKeeper nodes: reading, writing, conditional writing,
 * removing a node alone or with its children, and reading a node's stat and its child names.
 */
package com.cydevia.cluster.store.internal;

import com.cydevia.cluster.store.ClusterStatProvider;
import com.cydevia.subterra.base.location.ILocation;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CuratorStorage<T extends Serializable>
{
  public enum Operation
  {
    GET, PUT, REMOVE
  }

  @Nullable
  T get( @NotNull ILocation path );

  @Nullable
  T remove( @NotNull ILocation path );

  /**
   * Unlike remove, this returns nothing and also deletes the node's descendants.
   */
  void removeWithChildren( @NotNull ILocation path );

  @Nullable
  T put( @NotNull ILocation path, @Nullable T data );

  boolean tryPut( @NotNull ILocation path, @Nullable T data );

  @NotNull
  ClusterStatProvider getStat( @NotNull ILocation path );

  @NotNull
  List<String> getChildren( @NotNull ILocation path );
}
