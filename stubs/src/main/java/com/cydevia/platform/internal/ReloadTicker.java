package com.cydevia.platform.internal;

import java.io.Serializable;

/**
 * Stand-in for the platform's users pool reload mark: when and whether a license was activated.
 */
public class ReloadTicker implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long time;

    private final boolean activated;

    public ReloadTicker(long time, boolean activated) {
        this.time = time;
        this.activated = activated;
    }

    @Override
    public String toString() {
        return "ReloadTicker[" + time + ", activated=" + activated + "]";
    }
}
