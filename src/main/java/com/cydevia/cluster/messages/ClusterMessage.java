package com.cydevia.cluster.messages;

import com.cydevia.subterra.base.internal.ClusterNodeId;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Off-hand message used for inter-node communication in a cluster. The message
 * might be sent not only to platform nodes; but also to other nodes e.g. portal node.
 * <p>
 * Message has a specific topic it was sent under. Listeners will receive a message
 * if they subscribed for that topic before the message is received.
 * <p>Messages are sent to and received from threads created internally platform threads.
 */
public interface ClusterMessage<T extends Serializable> extends Serializable {
    
    /**
     * Topics are plain strings used as map keys, so a subscriber receives these messages only if
     * it subscribed with exactly this string. Fields of an interface are implicitly public static
     * final.
     */
    static final @NotNull String MESSAGE_CLEAR_CACHES = "clearCaches";
    
    /**
     * Return the node id of the message source.
     * 
     * @return   node id of message source
     */
    @Nullable
    ClusterNodeId getSourceNodeId();
    
    
    /**
     * Return the topic of this message.
     * 
     * @return   topic of this message
     */    
    @NotNull
    String getTopic();
    
    
    /**
     * Return the data of this message.
     * 
     * @return   data of this message
     */    
    @Nullable
    T getData();
    
}
