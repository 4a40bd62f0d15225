package com.cydevia.core.util;

/**
 * Stand-in for the platform's stopwatch: the time elapsed since construction.
 */
public class MeasureTime {

    private final long start = System.nanoTime();

    @Override
    public String toString() {
        return ((System.nanoTime() - start) / 1000000) + " ms";
    }
}
