/*
 * Callback for connection state changes, delivered as ConnectionStateEvent values.
 */
package com.cydevia.cluster.internal;

import org.jetbrains.annotations.NotNull;

public interface ConnectionStateListener {

    public void stateChanged(@NotNull ConnectionStateEvent state);
}
