package cz.talretro.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The program's component container: the start registers the main components (one per type) and
 * the rest of the program fetches them by type.
 */
public final class FlexiContainer {

    /**
     * ConcurrentHashMap lets threads register and look up components without extra locking. It
     * rejects a null component with a NullPointerException.
     */
    private static final Map<Class<?>, Object> MAIN_COMPONENTS = new ConcurrentHashMap<>();

    private FlexiContainer() {
    }

    /**
     * Registers the main component of a type, replacing one registered before.
     */
    public static <T> void registerMainComponent(Class<T> type, T component) {
        MAIN_COMPONENTS.put(type, component);
    }

    /**
     * @throws IllegalStateException when no component of the type is registered
     */
    public static <T> T getMainComponent(Class<T> type) {
        Object component = MAIN_COMPONENTS.get(type);
        if (component == null) {
            throw new IllegalStateException("No main component registered for " + type.getName());
        }
        // The cast checks the type at run time.
        return type.cast(component);
    }
}
