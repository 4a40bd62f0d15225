package com.cydevia.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's string helpers (UTF-8, through commons-io).
 */
public final class StringUtils {

    private StringUtils() {
    }

    @NotNull
    public static String readToString(@NotNull InputStream in) throws IOException {
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
}
