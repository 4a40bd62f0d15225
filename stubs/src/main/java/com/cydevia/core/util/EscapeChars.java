package com.cydevia.core.util;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's escaping helpers.
 */
public final class EscapeChars {

    private EscapeChars() {
    }

    @NotNull
    public static String forHTMLTag(@NotNull String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&': result.append("&amp;"); break;
            case '<': result.append("&lt;"); break;
            case '>': result.append("&gt;"); break;
            case '"': result.append("&quot;"); break;
            case '\'': result.append("&#39;"); break;
            default: result.append(c);
            }
        }
        return result.toString();
    }
}
