/*
 * Builds stores that share one CuratorClient: single-value stores are CuratorSimpleStore and map
 * stores are CuratorMapStore, each in a persistent or an ephemeral variant. Persistent nodes
 * outlive the creating session, while ZooKeeper deletes ephemeral nodes when that client's session
 * ends. Each call constructs a new store, so for simple stores every call starts its own NodeCache
 * on the node and registers another shutdown listener.
 */
package com.cydevia.cluster.store.internal;

import com.cydevia.cluster.LocationBuilder;
import com.cydevia.cluster.internal.CuratorClient;
import com.cydevia.cluster.internal.LocationBuilderImpl;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.cluster.store.ClusterStore;
import com.cydevia.cluster.store.ClusterStoreFactory;
import com.cydevia.subterra.base.location.ILocation;

import java.io.Serializable;

import org.apache.zookeeper.CreateMode;
import org.jetbrains.annotations.NotNull;

public class CuratorStoreFactory implements ClusterStoreFactory
{
  @NotNull private final CuratorClient client;

  public CuratorStoreFactory( @NotNull final CuratorClient client )
  {
    this.client = client;
  }

  @NotNull
  @Override
  public LocationBuilder location()
  {
    // Returns a new builder on each call; builders carry no state shared with this factory.
    return new LocationBuilderImpl();
  }

  @NotNull
  @Override
  public <T extends Serializable> ClusterStore<T> createStore( @NotNull ILocation path )
  {
    return new CuratorSimpleStore<T>( client, path, CreateMode.PERSISTENT );
  }

  @NotNull
  @Override
  public <V extends Serializable> ClusterMapStore<V> createMapStore( @NotNull ILocation path )
  {
    // The persistent map store always passes false as the fourth argument, while only the
    // ephemeral variant takes the caller's resendEvents flag.
    return new CuratorMapStore<V>( client, path, CreateMode.PERSISTENT, false );
  }

  @NotNull
  @Override
  public <T extends Serializable> ClusterStore<T> createEphemeralStore( @NotNull ILocation path )
  {
    // Ephemeral nodes must be recreated by a new session after the old one expires, because
    // ZooKeeper removes them when it ends.
    return new CuratorSimpleStore<T>( client, path, CreateMode.EPHEMERAL );
  }

  @NotNull
  @Override
  public <V extends Serializable> ClusterMapStore<V> createEphemeralMapStore( @NotNull ILocation path,
                                                                              boolean resendEvents )
  {
    return new CuratorMapStore<V>( client, path, CreateMode.EPHEMERAL, resendEvents );
  }

  @NotNull
  public CuratorClient getClient()
  {
    return client;
  }
}
