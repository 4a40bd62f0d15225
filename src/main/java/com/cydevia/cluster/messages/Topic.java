/*
 * Enum of message topics, each carrying a fixed string name returned by getName.
 */
package com.cydevia.cluster.messages;

import org.jetbrains.annotations.NotNull;

/**
 * Types of topic.
 */
public enum Topic {
    
    USER_LOGOUT("userLogout");
    
    @NotNull private String name;

    private Topic(@NotNull String name) {
        this.name = name;
    }
    
    @NotNull
    public String getName() {
        return name;
    }
}
