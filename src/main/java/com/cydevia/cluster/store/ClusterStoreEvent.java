package com.cydevia.cluster.store;

import com.cydevia.subterra.base.location.ILocation;

import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An event describing one change below a store location, carrying the change kind, the changed
 * node name, its full path and the typed data if any.
 */
public interface ClusterStoreEvent<T> {

    /**
     * A kind of data change on a store location.
     * 
     * 
     */
    public static enum Type {
        /**
         * A child was added.
         */
        CHILD_ADDED,
        /**
         * Child was updated.
         */
        CHILD_UPDATED,
        /**
         * Child was removed.
         */
        CHILD_REMOVED;

        /**
         * Transform event type from cache to this type. Will return
         * CHILD_UPDATED on all unrecognized types.
         */
        @NotNull
        public static Type from(@NotNull PathChildrenCacheEvent.Type type) {
            // Any cache event type other than the three child changes, such as connection or
            // initialization events, is reported as an update rather than rejected.
            switch (type) {
            case CHILD_ADDED:
                return Type.CHILD_ADDED;
            case CHILD_UPDATED:
                return Type.CHILD_UPDATED;
            case CHILD_REMOVED:
                return Type.CHILD_REMOVED;
            default:
                return Type.CHILD_UPDATED;
            }
        }
    }

    /**
     * Never null; unknown source kinds are already folded into CHILD_UPDATED.
     */
    @NotNull
    Type getType();

    /**
     * @return typed data or <code>null</code> if none could be converted or no
     *         data was set.
     */
    @Nullable
    T getData();

    /**
     * @return the name of the node that was changed.
     */
    @NotNull
    String getNodeName();

    /**
     * @return the full path to the data that was changed.
     */
    @NotNull
    ILocation getPath();
}
