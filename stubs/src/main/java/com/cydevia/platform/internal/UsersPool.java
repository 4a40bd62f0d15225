package com.cydevia.platform.internal;

import com.cydevia.subterra.base.internal.ClusterNodeId;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's users pool: frees the user slots a node held.
 */
public final class UsersPool {

    public interface DataReloadedListener {
        void dataReloaded(ReloadTicker ticker);
    }

    private UsersPool() {
    }

    /**
     * Removes, under the store's write lock, the users held by the given node.
     */
    public static void freeUserSlotsImmediately(@NotNull UsersPoolDataStore store, @NotNull ClusterNodeId node) {
        store.writeLock();
        try {
            for (Map.Entry<String, User> user : store.getUsersMap().entrySet()) {
                if (node.equals(user.getValue().getNodeId())) {
                    store.getUsersMap().remove(user.getKey());
                }
            }
        } finally {
            store.writeUnlock();
        }
    }
}
