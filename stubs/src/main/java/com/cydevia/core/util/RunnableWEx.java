package com.cydevia.core.util;

/**
 * Stand-in for the platform's runnable that may throw and returns a value.
 */
public abstract class RunnableWEx<T> {

    public abstract T runWEx() throws Exception;
}
