package cz.talretro.service.dok.impl.parovani;

/**
 * Rezim automatickeho parovani uhrad: podle ceho se k uhrade hleda faktura.
 */
public enum Paromod {
    /** Stejny variabilni symbol a castka (v povolenem rozdilu). */
    VARSYM_CASTKA,
    /** Stejny variabilni symbol, castka libovolna (castecna uhrada). */
    VARSYM,
    /** Stejna firma a castka (v povolenem rozdilu). */
    FIRMA_CASTKA;

    public static final Paromod DEFAULT = VARSYM_CASTKA;

    /**
     * @param name jmeno rezimu (velikost pismen a pomlcky misto podtrzitek nevadi)
     * @return rezim; {@code null}, kdyz takovy neni
     */
    public static Paromod getEnum(String name) {
        for (Paromod p : values()) {
            if (p.name().equalsIgnoreCase(name.replace('-', '_'))) {
                return p;
            }
        }
        return null;
    }
}
