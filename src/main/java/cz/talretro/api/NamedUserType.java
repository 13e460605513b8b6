package cz.talretro.api;

/**
 * Druh pojmenovaneho uzivatele centralniho serveru.
 */
public enum NamedUserType {
    /** Uzivatel s plnym pristupem. */
    NORMAL,
    /** Uzivatel, ktery smi data jen cist. */
    READ_ONLY
}
