package com.cydevia.cluster.rpc;

import com.cydevia.cluster.info.ClusterNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Support for remote method invokation. This is based on per-service/per-node basis. 
 * Any identifiable object on any node can be accessed from another node.
 * <p>Since remote class might have different classloaders with remotely loaded classes
 * the service contract should be formed strictly of standard library classes and
 * Serializable.
 * 
 */

public interface RPC {
            
    /**
     * RPC method invocation. 
     * 
     * @param node        target node
     * @param method      method name interface is well-known
     * @param args        method arguments. NOTE: marshaled by platform interface (Java)
     * @return            result of the invoked method
     */       
    @Nullable
    Object invoke(@NotNull ClusterNode node,
                  @NotNull String method, 
                  @Nullable Object[] args);

}
