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
     * @return the value without leading and trailing whitespace, or null for null
     */
    public static String trim(final String value) {
        return value == null ? null : value.trim();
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
     * Joins the string forms of the items with the separator.
     */
    public static String join(final java.util.Collection<?> items, final String separator) {
        return join(items.stream(), separator);
    }

    /**
     * Joins the string forms of the streamed items with the separator.
     */
    public static String join(final java.util.stream.Stream<?> items, final String separator) {
        return items.map(String::valueOf).collect(java.util.stream.Collectors.joining(separator));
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

    /**
     * True when the value is null or holds only whitespace.
     */
    public static boolean isBlank(final String value) {
        return !isNotBlank(value);
    }

    /**
     * True when the value is null or the empty string.
     */
    public static boolean isEmpty(final String value) {
        return !isNotEmpty(value);
    }

    /**
     * @return the value, or {@code defaultValue} when it is blank
     */
    public static String defaultIfBlank(final String value, final String defaultValue) {
        return isBlank(value) ? defaultValue : value;
    }

    /**
     * True when the data begin with the given bytes.
     */
    public static boolean startsWith(final byte[] data, final byte[] prefix) {
        if (data == null || prefix == null || data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the value without leading and trailing whitespace; the empty string for null
     */
    public static String trimToEmpty(final String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * @return the period as text: {@code 3/2024} for a month, {@code Q1/2024} for a quarter, else the year
     */
    public static String getObdobiString(final int rok, final Integer mesic, final Integer ctvrtleti) {
        return mesic != null ? mesic + "/" + rok : ctvrtleti != null ? "Q" + ctvrtleti + "/" + rok : String.valueOf(rok);
    }

    /**
     * @return true, kdyz text zacina nekterou z predpon
     */
    public static boolean startsWithAny(final String value, final String... prefixes) {
        if (value != null) {
            for (String prefix : prefixes) {
                if (prefix != null && value.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }
}
