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

    /**
     * True when the value is not null and not the empty string.
     */
    public static boolean isNotEmpty(final String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * @return the value without leading and trailing whitespace, or null when nothing is left
     */
    public static String trimToNull(final String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Joins the parts that are neither null nor empty with the separator.
     */
    public static String joinNotEmpty(final String separator, final String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (isNotEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * @return at most the first {@code maxLength} characters of the value
     */
    public static String cut(final String value, final int maxLength) {
        if (value == null || value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, maxLength);
    }

    /**
     * @return the value with every occurrence of {@code remove} taken out
     */
    public static String remove(final String value, final String remove) {
        if (value == null || remove == null || remove.isEmpty()) {
            return value;
        }
        return value.replace(remove, "");
    }
}
