package com.cydevia.platform.internal.rpc;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's local RPC handler interface.
 */
public interface IRPCLocal {

    @NotNull
    byte[] invokeLocally(@NotNull byte[] data);
}
