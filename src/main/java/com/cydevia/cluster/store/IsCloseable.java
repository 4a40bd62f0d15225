package com.cydevia.cluster.store;

/**
 * A resource that must be closed to release what it holds.
 */
public interface IsCloseable {

    /**
     * Close this resource and release all bounded resources.
     */
    void close();

}
