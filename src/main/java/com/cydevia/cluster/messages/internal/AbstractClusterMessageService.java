/*
 * Topic-based publish and subscribe shared by cluster message transports: subscribers are kept per
 * topic in one map guarded by its own monitor, publishing wraps topic and data into a
 * ClusterMessageImpl stamped with this node's id and hands it to an abstract transport method, and
 * the transport calls receiveMessage when a message arrives. Inbound messages that carry this
 * node's id are dropped, and the rest go to a snapshot of the topic's subscribers. Transport and
 * subscriber failures are logged, not thrown.
 */
package com.cydevia.cluster.messages.internal;

import com.cydevia.cluster.messages.ClusterMessage;
import com.cydevia.cluster.messages.ClusterMessageService;
import com.cydevia.cluster.messages.ClusterMessageSubscriber;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.subterra.base.internal.ClusterNodeId;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("rawtypes")
public abstract class AbstractClusterMessageService implements ClusterMessageService {
    @NotNull private static final Logger log = Logger.getLogger("MessageService");

    /**
     * Maps each topic to its subscribers in subscription order; a list is created on the first
     * subscribe and stays even when emptied, and every access synchronizes on this map.
     */
    @NotNull private final Map<String, List<ClusterMessageSubscriber<Serializable>>> subscribersMap = new HashMap<String, List<ClusterMessageSubscriber<Serializable>>>();
    
    
    
    protected abstract @Nullable ClusterNodeId getThisNodeId();
    
    
    @Override
    @SuppressWarnings({"unchecked"})
    public <T extends Serializable> void subscribe(@NotNull String topic,
                                                                    @NotNull ClusterMessageSubscriber<T> subscriber) {
        synchronized (subscribersMap) {
            List<ClusterMessageSubscriber<Serializable>> subscribers = subscribersMap.get(topic);
            if (subscribers == null) {
                subscribers = new LinkedList<ClusterMessageSubscriber<Serializable>>();
                subscribersMap.put(topic, subscribers);
            }
            // There is no duplicate check: subscribing the same subscriber twice to a topic
            // delivers each message to it twice.
            subscribers.add((ClusterMessageSubscriber) subscriber);
        }
    }
    
    
    @Override
    public <T extends Serializable> void unsubscribe(@NotNull ClusterMessageSubscriber<T> subscriber) {
        synchronized (subscribersMap) {
            for (List<?> subscribers : subscribersMap.values()) {
                // Removes the subscriber from every topic, but only one entry per list, so a
                // double subscription leaves one behind.
                subscribers.remove(subscriber);
            }
        }
    }
    
    
    @Override
    public <T extends Serializable> void publishMessage(@NotNull String topic, @Nullable T data) {
        ClusterNodeId nodeId = getThisNodeId();
        // A null node id means this is not a cluster node; only global publishing is allowed
        // there.
        if (nodeId == null) {
            throw new IllegalStateException("this method can be called only on a cluster node");
        }
        publishMessageInternal(topic, data, false);
    }
    
    @Override
    public <T extends Serializable> void publishGlobalMessage(@NotNull String topic, @Nullable T data) {
        publishMessageInternal(topic, data, true);
    }
    
    
    private <T extends Serializable> void publishMessageInternal(@NotNull String topic,
                                                                 @Nullable T data,
                                                                 boolean global) {
        ClusterNodeId nodeId = getThisNodeId();
        ClusterMessage<T> message = new ClusterMessageImpl<T>(nodeId, topic, data);
        if (log.isDebugEnabled()) {
            log.debug("-> " + message);
        }
        
        // Transport errors are logged and swallowed, so callers never see a failed publish.
        try {
            if (global) {
                publishGlobalMessage((ClusterMessage) message);
            } else {
                publishMessage((ClusterMessage) message);
            }
        } catch (Exception ex) {
            log.error("Failed to publish message", ex);
        }
    }
    
    
    protected abstract void publishMessage(@NotNull ClusterMessage<Serializable> message);
    
    protected abstract void publishGlobalMessage(@NotNull ClusterMessage<Serializable> message);
    
    
    @SuppressWarnings("unchecked")
    protected void receiveMessage(@NotNull ClusterMessage<Serializable> message) {
        // A node without an id drops nothing here, so a non-cluster node also receives its own
        // global messages, whose source id is null.
        if (getThisNodeId() != null && ObjectUtils.equalsWithNull(getThisNodeId(), message.getSourceNodeId())) {
            return; // ignore messages sent from this node
        }
        
        if (log.isDebugEnabled()) {
            log.debug("<- " + message);
        }
        
        Collection<ClusterMessageSubscriber<Serializable>> subscribers;
        // The list is copied under the lock and delivered outside it, so subscribers may subscribe
        // or unsubscribe during delivery and a slow subscriber does not block the map.
        synchronized (subscribersMap) {
            subscribers = subscribersMap.get(message.getTopic());
            if (subscribers != null) {
                subscribers = new LinkedList<ClusterMessageSubscriber<Serializable>>(subscribers);
            }
        }
        
        if (subscribers != null) {
            for (ClusterMessageSubscriber<Serializable> s : subscribers) {
                // Each subscriber is isolated: an exception is logged and the remaining
                // subscribers still get the message.
                try {
                    s.receiveMessage(message);
                } catch (Exception ex) {
                    log.error("Subscriber failed to handle message: subscriber=" + s + ", message=" + message, ex);
                }
            }
        }
    }
    
}
