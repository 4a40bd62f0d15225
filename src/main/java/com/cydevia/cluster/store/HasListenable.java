/*
 * Lets a store hand out the Listenable where callers register change listeners.
 */
package com.cydevia.cluster.store;

import org.jetbrains.annotations.NotNull;

public interface HasListenable<T> {

    /**
     * @return associated listenable.
     */
    @NotNull
    Listenable<T> getListenable();
}
