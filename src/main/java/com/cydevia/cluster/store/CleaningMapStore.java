package com.cydevia.cluster.store;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A CleaningMapStore can store entries and can internally clean up entries to
 * manage older entries.
 *
 */
public interface CleaningMapStore {

    /**
     * Puts entry at key into the store.
     *
     * @return <code>true</code> if this was the first entry at the key.
     */
    boolean tryPut(@NotNull Long key, @Nullable String data);

    /**
     * Clean up the internal store. Remove old entries.
     */
    void cleanUp();
}
