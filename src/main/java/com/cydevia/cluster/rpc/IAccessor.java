package com.cydevia.cluster.rpc;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for classes that receives inbound rpc call
 * and resolves it to a target instance. 
 *
 */
public interface IAccessor<T> extends Serializable {

    /**
     * Retrieve the target platform service instance to
     * call the requested RPC method against.
     * 
     * @return the target instance
     */
    @NotNull T getInstance();
}
