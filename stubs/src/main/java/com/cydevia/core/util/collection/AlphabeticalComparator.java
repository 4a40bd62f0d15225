package com.cydevia.core.util.collection;

import java.util.Comparator;

/**
 * Stand-in for the platform's case-insensitive alphabetical order.
 */
public class AlphabeticalComparator implements Comparator<String> {

    @Override
    public int compare(String s1, String s2) {
        return String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
    }
}
