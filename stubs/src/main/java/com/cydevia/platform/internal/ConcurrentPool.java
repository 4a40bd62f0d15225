package com.cydevia.platform.internal;

import java.io.Serializable;

/**
 * Stand-in for the platform's ConcurrentPool value, stored in the users pool.
 */
public class ConcurrentPool implements Serializable {
    private static final long serialVersionUID = 1L;
}
