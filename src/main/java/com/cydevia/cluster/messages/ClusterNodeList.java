/*
 * Serializable holder of node names.
 */
package com.cydevia.cluster.messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ClusterNodeList implements Serializable{
    private static final long serialVersionUID = 8470397389053477440L;
    @NotNull
    private final List<String> nodes;
    
    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show through here
     * and in getNodeList.
     */
    public ClusterNodeList(@NotNull List<String> nodes) {
        this.nodes = nodes;
    }
    
    /**
     * Copies the names into a new ArrayList in array order; an empty array gives an empty list.
     */
    public ClusterNodeList(@NotNull String[] nodes) {
        this.nodes = new ArrayList<String>();
        for (String node : nodes) {
            this.nodes.add(node);
        }
    }
    
    
    
    
    @NotNull
    public List<String> getNodeList() {
        return nodes;
    }
}
