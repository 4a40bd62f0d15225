/*
 * Maps Curator connection states onto this module's own enum, so listeners need no Curator types,
 * and any state without a matching constant becomes DISCONNECTED.
 */
package com.cydevia.cluster.internal;

import org.apache.curator.framework.state.ConnectionState;
import org.jetbrains.annotations.NotNull;

public enum ConnectionStateEvent {
    
    CONNECTED, SUSPENDED, RECONNECTED, LOST, READ_ONLY, DISCONNECTED;

    @NotNull
    public static ConnectionStateEvent from(@NotNull ConnectionState state) {
        switch(state) {
            case CONNECTED: return CONNECTED;
            case SUSPENDED: return SUSPENDED;
            case RECONNECTED: return RECONNECTED;
            case LOST: return LOST;
            case READ_ONLY: return READ_ONLY;
            default: return DISCONNECTED;
        }
    }
}
