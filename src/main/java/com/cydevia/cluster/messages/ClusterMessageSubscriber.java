package com.cydevia.cluster.messages;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Subscribes for messages.
 * <p>
 * Method may be always called in a random thread on a random cluster node. 
 * If a node gets crashed in the middle of a received message, 
 * the subscription will not be processed again on the another node.
 * 
 *
 */
public interface ClusterMessageSubscriber<T extends Serializable> {

    /**
     * Receives the messages subscribed to. Method will be called from a random thread; it might be called
     * for every instance of the platform or broadcasted message; speaking of this it might be called several times
     * for the same broadcasted message on the node where it was published.
     * 
     * @param message   Message to be received
     *      
     */
    void receiveMessage(@NotNull ClusterMessage<T> message);
    
}
