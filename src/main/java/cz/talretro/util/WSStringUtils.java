package cz.talretro.util;

/**
 * String helpers of the server.
 */
public final class WSStringUtils {

    private WSStringUtils() {
    }

    /**
     * True when the value is not null and holds something other than whitespace.
     */
    public static boolean isNotBlank(final String value) {
        return value != null && !value.trim().isEmpty();
    }
}
