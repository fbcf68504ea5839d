package com.obleno.sdk.xml;

public final class Strings {
    private Strings() {
    }

    public static boolean isValid(String text) {
        // Whitespace-only text counts as not valid.
        return text != null && !text.trim().isEmpty();
    }

    /**
     * An ad's position in its break, or -1 when the text is no number.
     */
    public static int parsePosition(String text) {
        try {
            // Surrounding spaces are allowed: " 3 " gives 3.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
