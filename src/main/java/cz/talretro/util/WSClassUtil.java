package cz.talretro.util;

/**
 * Dotazy na tridy.
 */
public final class WSClassUtil {

    private WSClassUtil() {
    }

    /**
     * @return true, kdyz trida (nebo jeji predek) implementuje rozhrani ci dedi z tridy
     *         {@code type}; false pro null
     */
    public static boolean implementsInterface(Class<?> clazz, Class<?> type) {
        return clazz != null && type.isAssignableFrom(clazz);
    }
}
