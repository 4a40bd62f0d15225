package com.cydevia.platform.internal;

import java.io.Serializable;

/**
 * Stand-in for the platform's AddonConfiguration value, stored in the users pool.
 */
public class AddonConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;
}
