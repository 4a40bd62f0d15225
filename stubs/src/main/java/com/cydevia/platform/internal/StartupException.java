package com.cydevia.platform.internal;

/**
 * Stand-in for the platform's startup failure (unchecked).
 */
public class StartupException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public StartupException(String message) {
        super(message);
    }
}
