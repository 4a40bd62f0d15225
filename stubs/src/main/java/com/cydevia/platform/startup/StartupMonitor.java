package com.cydevia.platform.startup;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host platform's startup monitor: logs the phase.
 */
public final class StartupMonitor {

    private static final Logger log = Logger.getLogger(StartupMonitor.class);

    private StartupMonitor() {
    }

    public static void logPhaseChild(String message) {
        log.info(message);
    }
}
