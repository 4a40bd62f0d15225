package com.cydevia.cluster.messages;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Off-hand interface to give the way to send messages
 * from one cluster node to another internally. Note: messages are 
 * not guaranteed to be delivered; errors are ignored, e.g. if a
 * node crashes after a message has been published.
 * <p>
 * Messages are transmitted asynchronously; they might get to the destination 
 * in different order then they are sent. There is no guarantee for the exact
 * time between publishing and receiving of a message.
 * <p>
 * Published messages are not received by the original node that published it!
 *
 */
public interface ClusterMessageService {

    
    /**
     * Subscribe for a specific topic.
     * 
     * @param topic
     * @param subscriber
     */
    <T extends Serializable> void subscribe(@NotNull String topic,
                            @NotNull ClusterMessageSubscriber<T> subscriber);
    

    /**
     * Unsubscribe the subscriber.
     * 
     * @param subscriber
     */
    <T extends Serializable> void unsubscribe(@NotNull ClusterMessageSubscriber<T> subscriber);
    
    
    /**
     * Publish the specified message. Unless topic-specific subscribers receive 
     * this message asynchronously. Call is ignored if there is no listeners for 
     * the message topic. 
     * <p>
     * This method should be called only platform nodes themselves; it does not work on other nodes.
     * 
     * @param topic              topic of the message
     * @param data               data of the message
     *                                        
     * @throws IllegalStateException if called from a non-cluster node
     * 
     * @see #publishGlobalMessage(String, Serializable)
     */
    <T extends Serializable> void publishMessage(@NotNull String topic, @Nullable T data);
    
    
    /**
     * Publish the specified message. Unless topic-specific subscribers receive this message asynchronously.
     * Call is ignored if there is no listeners for the message topic.
     * <p>
     * Unlike {@link #publishMessage(String, Serializable)} receiver is allowed to be able of receiving
     * cluster and non-cluster messages. This method should be used also on other cluster nodes e.g. on the nodes running on Tomcats. 
     * 
     * @param topic              topic of the message
     * @param data               data of the message
     * 
     * @see #publishMessage(String, Serializable)
     */
    <T extends Serializable> void publishGlobalMessage(@NotNull String topic, @Nullable T data);
    
}
