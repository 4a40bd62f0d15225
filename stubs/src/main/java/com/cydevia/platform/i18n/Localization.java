package com.cydevia.platform.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host platform's localization: the texts come from the resource bundle
 * com.cydevia.cluster.messages, shipped with the module.
 */
public final class Localization {

    private Localization() {
    }

    @NotNull
    public static String getString(@NotNull String key) {
        return ResourceBundle.getBundle("com.cydevia.cluster.messages").getString(key);
    }

    @NotNull
    public static String getString(@NotNull String key, @NotNull String[] args) {
        return MessageFormat.format(getString(key), (Object[]) args);
    }
}
