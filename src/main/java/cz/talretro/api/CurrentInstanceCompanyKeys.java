package cz.talretro.api;

/**
 * Identifikace firmy a instance, se kterou pracuje aktualni vlakno (pozadavek).
 */
public final class CurrentInstanceCompanyKeys {

    /**
     * Each thread sees only its own value. A value stays on a thread until it is set again, and
     * setting null is the only way shown to clear it.
     */
    private static final ThreadLocal<String> COMPANY_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> INSTANCE_ID = new ThreadLocal<>();

    private CurrentInstanceCompanyKeys() {
    }

    /**
     * @return ID firmy aktualniho vlakna, nebo {@code null}, kdyz neni nastavene
     */
    public static String getCompanyId() {
        return COMPANY_ID.get();
    }

    public static void setCompanyId(final String companyId) {
        COMPANY_ID.set(companyId);
    }

    /**
     * @return ID instance aktualniho vlakna, nebo {@code null}, kdyz neni nastavene
     */
    public static String getInstanceId() {
        return INSTANCE_ID.get();
    }

    public static void setInstanceId(final String instanceId) {
        INSTANCE_ID.set(instanceId);
    }
}
