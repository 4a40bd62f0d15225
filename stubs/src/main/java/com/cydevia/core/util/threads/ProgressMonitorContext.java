package com.cydevia.core.util.threads;

/**
 * Stand-in for the platform's progress monitor context: no monitor runs here, so nothing is
 * ever cancelled.
 */
public final class ProgressMonitorContext {

    private ProgressMonitorContext() {
    }

    public static void checkCanceled() {
        // no progress monitor, nothing to cancel
    }
}
