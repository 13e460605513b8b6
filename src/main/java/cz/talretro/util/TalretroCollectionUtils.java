package cz.talretro.util;

import java.util.Collection;
import java.util.function.Supplier;

/**
 * Pomocne metody pro kolekce.
 */
public final class TalretroCollectionUtils {

    private TalretroCollectionUtils() {
    }

    /**
     * @return kolekce, nebo kolekce od {@code defaultSupplier}, kdyz je kolekce null
     */
    public static <C extends Collection<?>> C defaultCollection(C collection, Supplier<? extends C> defaultSupplier) {
        // The supplier is called only for null; an empty collection is returned as it is.
        return collection != null ? collection : defaultSupplier.get();
    }
}
