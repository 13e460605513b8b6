/*
 * Stand-in for the Restlet framework (org.restlet), which no Maven repository serves; written from
 * the calls of the evidence helpers only.
 */
package org.restlet.engine.util;

/**
 * Text helpers of the Restlet engine.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true for null or an empty string
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
