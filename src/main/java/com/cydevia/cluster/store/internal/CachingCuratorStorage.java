/*
 * Puts a cache check in front of the reads of BasicCuratorStorage: get and getStat use a cached
 * ChildData only when its data version still equals the version the server reports, and otherwise
 * fall back to the uncached parent call. The cache comes from the two getChildData hooks, which
 * return null here, so on its own this class always reads from the server until a subclass
 * supplies the cache.
 */
package com.cydevia.cluster.store.internal;

import com.cydevia.cluster.internal.CuratorClient;
import com.cydevia.cluster.internal.CuratorRunnableWEx;
import com.cydevia.cluster.store.ClusterStatProvider;
import com.cydevia.cluster.utils.ReadableObjectMarshaller;
import com.cydevia.subterra.base.location.ILocation;

import java.io.Serializable;
import java.util.List;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CachingCuratorStorage<T extends Serializable> extends BasicCuratorStorage<T> {
    
    CachingCuratorStorage(
            @NotNull CuratorClient client,
            @NotNull CreateMode createMode) {
        super (client, createMode);
    }
    
    /**
     * Returns the node's data version straight from the server, or -1 when the node is missing, so
     * no cached entry matches a deleted node.
     */
    private int getModCountNoCache (@NotNull final ILocation path) {
        return client.execute(new CuratorRunnableWEx<Integer>() {
            @Override
            public Integer runWEx() throws Exception {
                Stat stat = getCurator().checkExists().forPath(path.getLocationPath());
                if (stat != null) {
                    return stat.getVersion();
                } else {
                    return -1;
                }
            }
        });
    }
    
    /**
     * Hook returning the cached entry for one full node path; null means not cached.
     */
    @Nullable
    ChildData getChildData (@NotNull ILocation path) {
        return null;
    }
    
    /**
     * Hook returning every cached entry; null here.
     */
    @Nullable
    List<ChildData> getChildData () {
        return null;
    }
    
    @Override
    @Nullable
    public T get (@NotNull final ILocation path) {
        // A valid cache hit still costs one existence check on the server, but it saves the data
        // read.
        ChildData childData = getChildDataIfUpToDate(path);
        if (childData != null) {
            return (T) ReadableObjectMarshaller.deserialize(childData.getData());
        } else {
            return super.get (path);
        }
    }
    
    @Override
    @NotNull
    public ClusterStatProvider getStat (@NotNull final ILocation path) {
        ChildData childData = getChildDataIfUpToDate(path);
        if (childData != null) {
            Stat stat = childData.getStat();
            // A cached entry without a Stat cannot be trusted, so the server is asked instead.
            if (stat != null) {
                return new CuratorStatProvider (childData.getStat());
            }
        }
        return super.getStat(path);
    }
    
    @Nullable
    private ChildData getChildDataIfUpToDate(@NotNull final ILocation path) {
        ChildData childData = getChildData(path);
        if (childData != null) {
            Stat stat = childData.getStat();
            if (stat != null) {
                // Example: a cached version of 3 against a server version of 3 returns the cached
                // entry; a server version of 4, or -1 for a deleted node, returns null and forces
                // a fresh read.
                if (stat.getVersion() == getModCountNoCache(path)) {
                    return childData;
                }
            }
        }
        return null;
    }
    
    @Override
    @NotNull
    public List<String> getChildren (@NotNull final ILocation path) {
        // Child listings always come from the server, not from the cache.
        return super.getChildren (path);
    }
}
