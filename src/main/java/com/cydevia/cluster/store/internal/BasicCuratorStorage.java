/*
 * Stores serializable values at ZooKeeper paths by running each Curator call inside a
 * CuratorRunnableWEx executed by the shared CuratorClient. Every operation except tryPut first
 * checks whether the node exists and hands the path, the operation kind and the resulting Stat to
 * updateNodeStat, a hook that does nothing here but that package subclasses can override. Values
 * pass through ReadableObjectMarshaller on the way in and out, and nodes are created with the
 * CreateMode fixed at construction.
 */
package com.cydevia.cluster.store.internal;

import com.cydevia.cluster.internal.CuratorClient;
import com.cydevia.cluster.internal.CuratorRunnableWEx;
import com.cydevia.cluster.store.ClusterStatProvider;
import com.cydevia.cluster.utils.ReadableObjectMarshaller;
import com.cydevia.subterra.base.location.ILocation;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class implements basic methods to retrieve and put data into Apache Curator
 *
 */
public class BasicCuratorStorage<T extends Serializable> implements CuratorStorage<T> {
    
    /**
     * Protected so subclasses can run their own Curator calls through the same client.
     */
    @NotNull
    protected final CuratorClient client;
    
    /**
     * Used only when a node is created, by put and tryPut; updates of existing nodes keep their
     * original mode.
     */
    @NotNull
    private final CreateMode createMode;
    
    BasicCuratorStorage(
            @NotNull CuratorClient client,
            @NotNull CreateMode createMode) {
        
        this.client = client;
        this.createMode = createMode;
    }
    
    /**
     * Receives the existence Stat of each access, which is null when the node is missing and
     * always null from tryPut, since tryPut makes no existence check.
     */
    void updateNodeStat(
        @NotNull ILocation path,
        @NotNull CuratorStorage.Operation op,
        @Nullable Stat stat) {
        // nothing done here
    }
    
    @NotNull
    protected CreateMode getCreateMode() {
        return createMode;
    }
    
    @Override
    @Nullable
    public T get (@NotNull final ILocation path) {
        // The existence check and the data read are two separate server calls, so the node can
        // change between them.
        return client.execute(new CuratorRunnableWEx<T>() {

            @Override
            public T runWEx() throws Exception {
                Stat stat = getCurator().checkExists().forPath(path.getLocationPath());
                updateNodeStat (path, CuratorStorage.Operation.GET, stat);
                if (stat != null) {
                    // The cast is unchecked, so the bytes at this path must have been written by
                    // the marshaller for a value of type T.
                    return (T) ReadableObjectMarshaller.deserialize(getCurator().getData().forPath(path.getLocationPath()));
                } else {
                    return null;
                }
            }
        });
    }
    
    @Override
    @Nullable
    public T remove (@NotNull final ILocation path) {
        // The old value is read in its own client execution before the delete, so the result is
        // the value seen just before removal, or null if the node was already absent.
        T data = get (path);
        client.execute(new CuratorRunnableWEx<Void>() {
            
            @Override
            public Void runWEx() throws Exception {
                Stat stat = getCurator().checkExists().forPath(path.getLocationPath());
                updateNodeStat (path, CuratorStorage.Operation.REMOVE, stat);
                if (stat != null) {
                    try {
                        // The node can disappear between the existence check and the delete, for
                        // example if another client removes it; that case counts as already
                        // removed.
                        getCurator().delete().forPath(path.getLocationPath());
                    } catch (KeeperException.NoNodeException ex) {
                        // ignore
                    }
                }
                return null;
            }
        });
        return data;
    }
    
    @Override
    public void removeWithChildren (@NotNull final ILocation path) {
        client.execute(new CuratorRunnableWEx<Void>() {
            @Override
            @Nullable
            public Void runWEx() throws Exception {
                Stat stat = getCurator().checkExists().forPath(path.getLocationPath());
                updateNodeStat (path, CuratorStorage.Operation.REMOVE, stat);
                if (stat != null) {
                    try {
                        // deletingChildrenIfNeeded removes the whole subtree, so a node that still
                        // has children is deleted rather than rejected.
                        getCurator().delete().deletingChildrenIfNeeded().forPath(path.getLocationPath());
                    } catch (KeeperException.NoNodeException e) {
                        // ignore
                    }
                }
                return null;
            }
        });
    }
    
    @Override
    @Nullable
    public T put (
            @NotNull final ILocation path,
            @Nullable final T value) {
        return client.execute(new CuratorRunnableWEx<T>() {
            @Override
            @Nullable
            public T runWEx() throws Exception {
                // Serializing before any server call means a marshalling failure leaves the node
                // untouched.
                byte[] bytes = ReadableObjectMarshaller.serialize(value);
                Stat stat = getCurator().checkExists().forPath(path.getLocationPath());
                updateNodeStat (path, CuratorStorage.Operation.PUT, stat);
                // Missing nodes are created together with any missing parents; existing ones are
                // overwritten with setData and no expected version, so the last writer wins.
                if (stat == null) {
                    getCurator().create().creatingParentsIfNeeded().withMode(createMode).forPath(path.getLocationPath(), bytes);
                } else {
                    getCurator().setData().forPath(path.getLocationPath(), bytes);
                }
                // Returns the value just written, not the previous one.
                return value;
            }
        });
    }
    
    @Override
    public boolean tryPut ( final @NotNull ILocation path,
            final @Nullable T value) {
        return client.execute(new CuratorRunnableWEx<Boolean>() {
            @Override
            public Boolean runWEx() throws Exception {
                try {
                    byte[] bytes = ReadableObjectMarshaller.serialize(value);
                    // tryPut does no existence check and relies on create failing instead, so the
                    // Stat passed here is always null.
                    updateNodeStat (path, CuratorStorage.Operation.PUT, null);
                    getCurator().create()
                        .creatingParentsIfNeeded()
                        .withMode(createMode)
                        .forPath(path.getLocationPath(), bytes);
                    return true;
                } catch (KeeperException.NodeExistsException ex) {
                    // False means a node already existed at the path and its data was left
                    // unchanged.
                    return false;
                }
            }
        });
    }
    
    @Override
    @NotNull
    public ClusterStatProvider getStat (@NotNull final ILocation path) {
        return client.execute(new CuratorRunnableWEx<ClusterStatProvider>() {
            @Override
            public ClusterStatProvider runWEx() throws Exception {
                Stat stat = getCurator().checkExists().forPath(path.getLocationPath());
                updateNodeStat (path, CuratorStorage.Operation.GET, stat);
                // The Stat is null when the node is missing, so the provider may wrap nothing.
                return new CuratorStatProvider (stat);
            }
        });
    }
    
    @Override
    @NotNull
    public List<String> getChildren (@NotNull final ILocation path) {
        return client.execute(new CuratorRunnableWEx<List<String>>() {
            @Override
            public List<String> runWEx() throws Exception {
                // A missing parent node yields an empty list rather than an error.
                List<String> children = new LinkedList<String>();
                Stat stat = getCurator().checkExists().forPath(path.getLocationPath());
                updateNodeStat (path, CuratorStorage.Operation.GET, stat);
                if (stat != null) {
                    children.addAll (getCurator().getChildren().forPath(path.getLocationPath()));
                }
                return children;
            }
        });
    }
}
