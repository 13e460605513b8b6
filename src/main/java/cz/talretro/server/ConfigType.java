package cz.talretro.server;

/**
 * Konfigurace firmy, kterou si zarizeni stahuji ze serveru.
 */
public enum ConfigType {
    /** Typy pohybu pro sberna zarizeni (ctecky carovych kodu). */
    KCOLLECT
}
