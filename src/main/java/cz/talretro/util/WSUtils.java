package cz.talretro.util;

import cz.talretro.api.BundleAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Obecne pomocne metody serveru.
 */
public final class WSUtils {

    /** Balicek bez textu: zpravy se skladaji jen z vychoziho textu volajiciho. */
    private static final BundleAccessor BEZ_BALICKU = new BundleAccessor() {
        @Override
        protected String getBundleText(String key) {
            return null;
        }
    };

    private WSUtils() {
    }

    /**
     * Dosadi parametry postupne za znacky {@code %p} v textu, stejne jako jazykovy balicek.
     */
    public static String formatMessage(String text, Object... params) {
        return BEZ_BALICKU.getMessage(null, text, params);
    }

    /**
     * @return the value, or the default when the value is null
     */
    public static <T> T defaultIfNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * Reads the rest of the iterator into a new list, in its order; no iterator gives an empty list.
     */
    public static <T> List<T> iteratorToList(Iterator<T> iterator) {
        List<T> list = new ArrayList<>();
        while (iterator != null && iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }

    /**
     * @return the items of the first collection that the second holds too, in the order of the
     *         first
     */
    public static <T> List<T> intersection(Collection<T> first, Collection<T> second) {
        List<T> result = new ArrayList<>();
        for (T item : first) {
            if (second.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * True for null or an empty collection.
     */
    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * True for a collection with at least one element.
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /**
     * @return the first item of the list, or null when the list is null or empty
     */
    public static <T> T getFirstOrNull(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return the values that are not blank, in their order
     */
    public static List<String> filterNotBlank(List<String> values) {
        List<String> result = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                if (WSStringUtils.isNotBlank(value)) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    /**
     * @return the list cut into consecutive parts of at most {@code size} items
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return parts;
    }
}
