package com.cydevia.platform.internal;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host platform's transaction logger: debug log only.
 */
public final class TxLogger {

    private static final Logger log = Logger.getLogger(TxLogger.class);

    private TxLogger() {
    }

    public static void began(String category, String operation) {
        log.debug("began " + category + ": " + operation);
    }

    public static void ended(String category, String operation) {
        log.debug("ended " + category + ": " + operation);
    }
}
