/*
 * Presents the children of one ZooKeeper path as a Map from child name to value, where each key
 * maps to the child path path/key. Every read and write goes through a MapCachingDelegate, which
 * serves get and stat from a PathChildrenCache while the cached version still matches the server
 * and turns cache events into ClusterStoreEvents for registered listeners. Iteration lists the
 * children once when entrySet is called and fetches each value lazily. An optional scheduled task
 * removes entries older than a keep-alive age, and close cancels that task and shuts the cache
 * down.
 */
package com.cydevia.cluster.store.internal;

import com.cydevia.cluster.internal.CuratorClient;
import com.cydevia.cluster.internal.CuratorRunnableWEx;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.cluster.store.ClusterStatProvider;
import com.cydevia.cluster.store.ClusterStoreEvent;
import com.cydevia.cluster.store.ClusterStoreListener;
import com.cydevia.cluster.store.Listenable;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.IOException;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.zookeeper.CreateMode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CuratorMapStore<V extends Serializable> extends AbstractMap<String, V> implements ClusterMapStore<V> {
    
    @NotNull
    private final CuratorClient client;
    
    @NotNull
    private final ILocation path;
    
    @NotNull
    private final MapCachingDelegate delegate;
    
    /**
     * Handle of the periodic cleanup task; null until setAutoCleanupEntries is first called.
     */
    private ScheduledFuture<?> cleanupHandler;
    
    /**
     * Holds only the key, so getValue, equals and hashCode each read the current value from the
     * store, which can be null after the entry has been removed.
     */
    private class Entry implements Map.Entry<String, V> {
        
        @NotNull
        private final String key;
        
        Entry(@NotNull final Iterator<String> innerIt) {
            // Building an entry advances the shared key iterator, which throws
            // NoSuchElementException once it is exhausted.
            key = innerIt.next();
        }
        
        @Override
        public String getKey() {
            return key;
        }
        
        @Override
        public V getValue() {
            return CuratorMapStore.this.get (key);
        }
        
        @Override
        public V setValue (V value) {
            return CuratorMapStore.this.put (key, value);
        }
        
        @Override
        public boolean equals (Object o) {
            return o instanceof Map.Entry && key.equals(((Map.Entry<?, ?>) o).getKey())
                    && Objects.equals(getValue(), ((Map.Entry<?, ?>) o).getValue());
        }
        
        @Override
        public int hashCode() {
            // XOR of the key and value hashes, the formula the Map.Entry contract prescribes.
            return key.hashCode() ^ Objects.hashCode(getValue());
        }
    }
    
    private class MapIterator implements Iterator<Map.Entry<String, V>> {
        
        @NotNull
        private final Iterator<String> iterator;
        
        /**
         * Key of the entry most recently returned by next, which remove deletes.
         */
        private String currentKey = null;
        
        MapIterator(@NotNull Iterator<String> iterator) {
            this.iterator = iterator;
        }
        
        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }
        
        @Override
        public void remove() {
            // The key is first dropped from the entry set's snapshot of children, then the child
            // node itself is deleted.
            iterator.remove();
            CuratorMapStore.this.remove (currentKey);
        }
        
        @Override
        public Map.Entry<String, V> next() {
            Entry entry = new Entry (iterator);
            currentKey = entry.key;
            return entry;
        }
    }
    
    public CuratorMapStore(
            @NotNull final CuratorClient client,
            @NotNull final ILocation path,
            @NotNull final CreateMode createMode,
            final boolean resendEvents) {
        this.client = client;
        this.path = path;
        // resendEvents picks the cache start mode: true reports existing children as add events to
        // the first listener, and false preloads them silently.
        this.delegate = new MapCachingDelegate(client, createMode, resendEvents);
    }
    
    @Override
    @NotNull
    public String getName() {
        // The map's name is the last component of its path.
        return path.getLastComponent();
    }
    
    @Override
    @Nullable
    public V put (@Nullable final String key, @Nullable final V value) {
        // Null keys are rejected because each key becomes a child path segment.
        if (key == null) {
            throw new IllegalArgumentException ("Key is null");
        }
        ILocation childPath = path.append(key);
        return delegate.put (childPath, value);
    }
    
    @Override
    @Nullable
    public V get (@Nullable final Object keyObj) {
        // Null and any non-String key are rejected, unlike the lenient Map contract.
        if (!(keyObj instanceof String)) {
            throw new IllegalArgumentException ("Key has to be of the type String, but was: " + keyObj);
        }
        String key = (String) keyObj;
        ILocation childPath = path.append(key);
        return delegate.get (childPath);
    }
    
    @Override
    public void removeWithChildren() {
        // Deletes the map's own node together with every entry under it.
        delegate.removeWithChildren (path);
    }
    
    @NotNull
    private Collection<String> getChildren() {
        return delegate.getChildren (path);
    }
    
    @Override
    @Nullable
    public V remove (@Nullable final Object keyObj) {
        if (!(keyObj instanceof String)) {
            throw new IllegalArgumentException ("Key has to be of the type String, but was: " + keyObj);
        }
        String key = (String) keyObj;
        ILocation childPath = path.append(key);
        return delegate.remove (childPath);
    }
    
    @Override
    @NotNull
    public Set<Map.Entry<String, V>> entrySet() {
        // Each call takes a fresh snapshot of the children, so size and iteration reflect the
        // moment of this call, not later changes.
        return new MapEntrySet();
    }
    
    @Override
    public boolean tryPut (@NotNull final String key, @Nullable final V value) {
        ILocation childPath = path.append(key);
        return delegate.tryPut (childPath, value);
    }
    
    @Override
    @NotNull
    public Listenable<V> getListenable() {
        return delegate;
    }
    
    @Override
    @NotNull
    public ClusterStatProvider stat (@NotNull final String key) {
        ILocation childPath = path.append(key);
        return delegate.getStat (childPath);
    }
    
    @Override
    public void setAutoCleanupEntries (long period, final long keepAliveTimeout, final @NotNull TimeUnit unit) {
        // Converted once for the comparison against node ages, for example 9 hours gives 32400000
        // ms.
        final long keepAliveTimeoutInMillis = TimeUnit.MILLISECONDS.convert (keepAliveTimeout, unit);
        if (cleanupHandler != null) {
            // The previous schedule is cancelled without interrupting a pass already running, so
            // only the newest schedule stays active.
            cleanupHandler.cancel(false);
        }
        // The first pass runs at once, with zero delay, and then every period in the given unit.
        this.cleanupHandler = client.getScheduler().scheduleAtFixedRate(new Runnable() {
            
            @Override
            public void run() {
                // Age is measured from node creation, not last modification, so an entry expires
                // even if put has overwritten it since. Example: with 9 hours keep-alive, a node
                // created 10 hours ago is removed.
                for (String key : CuratorMapStore.this.keySet()) {
                    ClusterStatProvider stat = CuratorMapStore.this.stat(key);
                    if ((System.currentTimeMillis() - stat.getCreationTime()) > keepAliveTimeoutInMillis) {
                        CuratorMapStore.this.remove (key);
                    }
                }
            }
        }, 0, period, unit);
    }
    
    @Override
    public void close() {
        if (cleanupHandler != null) {
            // Unlike rescheduling, closing interrupts a cleanup pass that is still running.
            cleanupHandler.cancel(true);
        }
        delegate.close();
    }
    
    private class MapEntrySet extends AbstractSet<Map.Entry<String, V>> {
        
        @NotNull
        private final Collection<String> children;
        
        private MapEntrySet() {
            // The children are fetched once, here, so the set is a snapshot.
            children = CuratorMapStore.this.getChildren();
        }
        
        @Override
        public int size() {
            return children.size();
        }
        
        @Override
        public Iterator<Map.Entry<String, V>> iterator() {
            return new MapIterator (children.iterator());
        }
    }
    
    /**
     * Caching storage whose cache is a PathChildrenCache over the map's path; it also serves as
     * the map's Listenable.
     */
    private class MapCachingDelegate extends CachingCuratorStorage<V> implements Listenable<V> {

        @NotNull
        private final PathChildrenCache childCache;
        
        @NotNull
        private final PathChildrenCacheListener childCacheListener;
        
        @NotNull
        private final List<ClusterStoreListener<V>> listeners = new CopyOnWriteArrayList<ClusterStoreListener<V>>();
        
        /**
         * Registered with the client so that a client shutdown also closes the cache; close
         * removes it again.
         */
        private RunnableWEx<Void> shutdownListener;
        
        /**
         * Set when the cache reports existing children as add events: it then starts with the first
         * listener, so that listener gets them.
         */
        @NotNull
        private final AtomicBoolean startWithFirstListener;
        
        MapCachingDelegate(
                @NotNull final CuratorClient client,
                @NotNull final CreateMode createMode,
                final boolean resendEvents) {
            super(client, createMode);
            // The flag is set before the cache is created, and it is true exactly when createCache
            // defers the start.
            startWithFirstListener = new AtomicBoolean(resendEvents);
            childCache = createCache (resendEvents);
            childCacheListener = createCacheListener();
            // With BUILD_INITIAL_CACHE the cache has started here and the initial children produce
            // no events; a NORMAL cache starts only in addListener, after this listener.
            childCache.getListenable().addListener(childCacheListener);
            shutdownListener = new RunnableWEx<Void>() {
                @Override
                public Void runWEx() throws Exception {
                    MapCachingDelegate.this.close();
                    return null;
                }
            };
            client.addShutdownListener(shutdownListener);
        }
        
        @NotNull
        private PathChildrenCache createCache(final boolean resendEvents) {
            return client.execute(new CuratorRunnableWEx<PathChildrenCache>() {
                @Override
                public PathChildrenCache runWEx() throws Exception {
                    // Data caching is enabled (the third argument), so each ChildData carries the
                    // node bytes that get deserializes on a cache hit.
                    PathChildrenCache childCache = new PathChildrenCache (getCurator(),
                            CuratorMapStore.this.path.getLocationPath(), true, false,
                            MapCachingDelegate.this.client.getExecutorService());
                    // With resendEvents the cache is left unstarted and addListener starts it.
                    if (!resendEvents) {
                        childCache.start (PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
                    }
                    return childCache;
                }
            });
        }
        
        @NotNull
        private PathChildrenCacheListener createCacheListener() {
            return new PathChildrenCacheListener() {
                @Override
                public void childEvent (CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
                    // Connection state changes are dropped; only child changes reach the
                    // listeners.
                    if ((event.getType() == PathChildrenCacheEvent.Type.CONNECTION_LOST)
                            || (event.getType() == PathChildrenCacheEvent.Type.CONNECTION_SUSPENDED)
                            || (event.getType() == PathChildrenCacheEvent.Type.CONNECTION_RECONNECTED)) {
                        return;
                    } else {
                        for (ClusterStoreListener<V> listener : listeners) {
                            // A new event is built for each listener, so each listener causes its
                            // own value read.
                            listener.dataChanged(createEvent (event));
                        }
                    }
                }
            };
        }
        
        @Override
        @Nullable
        ChildData getChildData (@NotNull ILocation path) {
            // Cache entries are keyed by full node path, hence the full location path.
            return childCache.getCurrentData(path.getLocationPath());
        }
        
        @Override
        @Nullable
        List<ChildData> getChildData () {
            return childCache.getCurrentData();
        }
        
        @Override
        public void addListener(@NotNull final ClusterStoreListener<V> listener) {
            listeners.add(listener);
            // getAndSet lets only one caller start the cache even when listeners are added
            // concurrently; with resendEvents false the flag starts false and nothing is started
            // here.
            if (startWithFirstListener.getAndSet(false)) {
                client.execute(new CuratorRunnableWEx<Void>() {
                    @Override
                    public Void runWEx() throws Exception {
                        childCache.start (PathChildrenCache.StartMode.NORMAL);
                        return null;
                    }
                });
            }
        }
        
        @Override
        public void removeListener(@NotNull final ClusterStoreListener<V> listener) {
            // Removing the last listener leaves the cache running.
            listeners.remove(listener);
        }
        
        @NotNull
        private ClusterStoreEvent<V> createEvent (@NotNull final PathChildrenCacheEvent e) {
            ClusterStoreEvent.Type type = ClusterStoreEvent.Type.from(e.getType());
            ChildData childData = e.getData();
            ILocation childPath = Location.getLocation(childData.getPath());
            // The value is read from the store now rather than from the event, so listeners see
            // the current state, which can differ from the change that raised the event.
            V data = delegate.get (childPath);
            return new CuratorStoreEvent<V> (type, childPath, data);
        }
        
        @SuppressWarnings ("synthetic-access")
        private void close() {
            // Listeners are cleared and detached before the cache closes, so no events reach them
            // during shutdown.
            listeners.clear();
            childCache.getListenable().removeListener(childCacheListener);
            client.removeShutdownListener(shutdownListener);
            shutdownListener = null;
            try {
                childCache.close();
            } catch (IOException ex) {
                // IOException from closing the cache is rethrown unchecked.
                throw new RuntimeException (ex);
            }
        }
    }
}
