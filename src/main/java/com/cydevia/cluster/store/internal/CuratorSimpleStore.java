/*
 * Exposes one ZooKeeper node, at the given location, as a single-value cluster store: reads come
 * from a Curator NodeCache and writes go through CachingCuratorStorage. An inner delegate owns the
 * cache, a cache listener and a client shutdown listener, and is also the Listenable handed to
 * callers. Construction ensures the node exists, then starts the cache with its initial data
 * loaded. Each cache change is passed to the client's executor, which notifies the registered
 * listeners, as the system user once the platform is initialized. Closing the store, or shutting
 * down the client, detaches the listeners and closes the cache.
 */
package com.cydevia.cluster.store.internal;

import com.cydevia.cluster.internal.CuratorClient;
import com.cydevia.cluster.internal.CuratorRunnableWEx;
import com.cydevia.cluster.store.ClusterStatProvider;
import com.cydevia.cluster.store.ClusterStore;
import com.cydevia.cluster.store.ClusterStoreEvent;
import com.cydevia.cluster.store.ClusterStoreListener;
import com.cydevia.cluster.store.Listenable;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.io.Serializable;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CuratorSimpleStore<T extends Serializable> implements ClusterStore<T>
{
  @NotNull private final ILocation path;
  @NotNull private final SimpleCachingDelegate delegate;

  public CuratorSimpleStore( @NotNull CuratorClient client, @NotNull ILocation path, @NotNull CreateMode createMode )
  {
    this.path = path;

    delegate = new SimpleCachingDelegate( client, createMode );
  }

  @Override
  @NotNull
  public String getName()
  {
    return ZKPaths.getNodeFromPath( path.getLocationPath() );
  }

  @Nullable
  @Override
  public T get()
  {
    return delegate.get( path );
  }

  @Override
  public boolean put( @Nullable final T data )
  {
    // Yields true only when the delegate's put returns non-null, so writing to a node whose
    // current value is absent or null reports false.
    final Object old = delegate.put( path, data );
    if ( old != null )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public T remove()
  {
    return delegate.remove( path );
  }

  @NotNull
  @Override
  public Listenable<T> getListenable()
  {
    return delegate;
  }

  @NotNull
  @Override
  public ClusterStatProvider stat()
  {
    return delegate.getStat( path );
  }

  @Override
  public void close()
  {
    delegate.close();
  }

  /**
   * Serves every cached read from the single NodeCache and keeps the store's listeners in a
   * copy-on-write list, so dispatch can iterate while listeners are added or removed.
   */
  private class SimpleCachingDelegate extends CachingCuratorStorage<T> implements Listenable<T>
  {
    @NotNull private final NodeCache nodeCache;
    @NotNull private final NodeCacheListener nodeCacheListener;
    @NotNull private final List<ClusterStoreListener<T>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Not final, because close unregisters it from the client and then clears it.
     */
    private RunnableWEx<Void> shutdownListener;

    SimpleCachingDelegate( @NotNull final CuratorClient client, @NotNull final CreateMode createMode )
    {
      super( client, createMode );

      // The cache must exist, with the node already created, before its listener is attached.
      nodeCache = createCache();
      nodeCacheListener = createCacheListener();

      nodeCache.getListenable().addListener( nodeCacheListener );

      shutdownListener = new RunnableWEx<Void>()
      {
        @Override
        public Void runWEx() throws Exception
        {
          SimpleCachingDelegate.this.close();
          return null;
        }
      };

      // Ties the delegate's lifetime to the client, so a client shutdown closes the cache even if
      // the store is never closed.
      client.addShutdownListener( shutdownListener );
    }

    @NotNull
    private NodeCache createCache()
    {
      return client.execute( new CuratorRunnableWEx<NodeCache>()
      {
        @Override
        public NodeCache runWEx() throws Exception
        {
          // A missing node is created by a put with null data before the cache starts.
          if ( getCurator().checkExists().forPath( CuratorSimpleStore.this.path.getLocationPath() ) == null )
          {
            SimpleCachingDelegate.this.put( CuratorSimpleStore.this.path, null );
          }

          final NodeCache result = new NodeCache( getCurator(), CuratorSimpleStore.this.path.getLocationPath() );
          // Passing true loads the node's data before start returns, so get answers right after
          // construction.
          result.start( true );

          return result;
        }
      } );
    }

    @NotNull
    private NodeCacheListener createCacheListener()
    {
      return new NodeCacheListener()
      {
        @Override
        public void nodeChanged() throws Exception
        {
          // Listener callbacks run on the client's executor rather than on the cache's event
          // thread.
          client.getExecutorService().execute( new Runnable()
          {
            @Override
            public void run()
            {
              final PrivilegedAction<Void> action = new PrivilegedAction<Void>()
              {
                @Override
                public Void run()
                {
                  for ( final ClusterStoreListener<T> listener : listeners )
                  {
                    // A new event is built per listener, and each reads the current value, not a
                    // snapshot from when the change fired.
                    listener.dataChanged( createEvent() );
                  }

                  return null;
                }
              };

              // Before the platform is initialized, listeners run with whatever rights the
              // executor thread has.
              if ( PlatformContext.isInitialized() )
              {
                final ISecurityService securityService =
                  (ISecurityService)PlatformContext.getPlatform().lookupService( ISecurityService.class );
                securityService.doAsSystemUser( action );
              }
              else
              {
                action.run();
              }
            }
          } );
        }
      };
    }

    @Nullable
    @Override
    ChildData getChildData( @NotNull ILocation path )
    {
      // The path argument is ignored; this store only ever caches its own node.
      return nodeCache.getCurrentData();
    }

    @Override
    public void addListener( @NotNull ClusterStoreListener<T> listener )
    {
      listeners.add( listener );
    }

    @Override
    public void removeListener( @NotNull ClusterStoreListener<T> listener )
    {
      listeners.remove( listener );
    }

    @NotNull
    private ClusterStoreEvent<T> createEvent()
    {
      // Same object as this delegate, reached through the outer field.
      final T data = delegate.get( CuratorSimpleStore.this.path );
      return new CuratorStoreEvent<T>( ClusterStoreEvent.Type.CHILD_UPDATED,
                                       CuratorSimpleStore.this.path,
                                       data );
    }

    /**
     * Clears the listeners and detaches from the cache before closing it; an IOException from the
     * close is rethrown unchecked.
     */
    private void close()
    {
      listeners.clear();
      nodeCache.getListenable().removeListener( nodeCacheListener );

      client.removeShutdownListener( shutdownListener );
      shutdownListener = null;

      try
      {
        nodeCache.close();
      }
      catch ( IOException e )
      {
        throw new RuntimeException( e );
      }
    }
  }
}
