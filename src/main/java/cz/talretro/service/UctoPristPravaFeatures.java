package cz.talretro.service;

/**
 * Funkce formulare, ktere pristupove pravo role muze povolit
 * ({@link UctoProject#hasFeaturePrivilegeOrUndefinedFeature(int, UctoPristPravaFeatures)}); pravo
 * uklada jmena povolenych funkci.
 */
public enum UctoPristPravaFeatures {

    /** Sluzby (akce) nad doklady. */
    Sluzby,

    /** Souhrnne sumy polozek evidence. */
    Sumace,

    /** Vazby mezi doklady. */
    Vazby
}
