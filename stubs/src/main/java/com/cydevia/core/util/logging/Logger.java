package com.cydevia.core.util.logging;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's logger, over log4j 1.2 (reload4j).
 */
public final class Logger {

    @NotNull
    private final org.apache.log4j.Logger log;

    private Logger(@NotNull org.apache.log4j.Logger log) {
        this.log = log;
    }

    @NotNull
    public static Logger getLogger(@NotNull Class<?> clazz) {
        return new Logger(org.apache.log4j.Logger.getLogger(clazz));
    }

    public void info(Object message) {
        log.info(message);
    }

    public void warn(Object message) {
        log.warn(message);
    }

    public void debug(Object message) {
        log.debug(message);
    }

    public void error(Object message) {
        log.error(message);
    }

    public void error(Object message, Throwable t) {
        log.error(message, t);
    }
}
