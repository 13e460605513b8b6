package cz.talretro.api;

/**
 * State of posting that an accounting listing (journal, movements on accounts, balances) is
 * restricted to; the helpers hand it to their logic unchanged.
 */
public class StavZauctovani {

    /** True = jen zauctovane zapisy, false = jen nezauctovane, null = vsechny. */
    private final Boolean zauctovano;

    /**
     * Null selects all entries, which is why this is a Boolean and not a boolean.
     */
    public StavZauctovani(Boolean zauctovano) {
        this.zauctovano = zauctovano;
    }

    public Boolean getZauctovano() {
        return zauctovano;
    }
}
