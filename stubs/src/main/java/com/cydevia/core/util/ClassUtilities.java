package com.cydevia.core.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's class helpers.
 */
public final class ClassUtilities {

    private ClassUtilities() {
    }

    /**
     * Every interface of the class and, when asked, of its superclasses, with their
     * superinterfaces.
     */
    @NotNull
    public static List<Class<?>> createInterfacesList(@NotNull Class<?> clazz, boolean includeSuperclasses) {
        Set<Class<?>> result = new LinkedHashSet<>();
        for (Class<?> c = clazz; c != null; c = includeSuperclasses ? c.getSuperclass() : null) {
            addInterfaces(c, result);
        }
        return new ArrayList<>(result);
    }

    private static void addInterfaces(@NotNull Class<?> clazz, @NotNull Set<Class<?>> result) {
        for (Class<?> i : clazz.getInterfaces()) {
            if (result.add(i)) {
                addInterfaces(i, result);
            }
        }
    }
}
