package cz.talretro.api;

/** Names of the relations that the helpers add to evidences themselves. */
public final class RelationsConstants {

    /**
     * Changing a value changes the relation name that clients use.
     */
    public static final String DOKLADY_K_UHRADE = "doklady-k-uhrade";
    public static final String DOKLADY_K_UHRADE_VSE = "doklady-k-uhrade-vse";
    public static final String FORMA_UHRADY = "forma-uhrady";
    public static final String PRICTENI_ROZDILU = "pricteni-rozdilu";
    public static final String STAV_E_FAKTURACE = "stav-e-fakturace";
    public static final String UMISTENI_UCTU = "umisteni-uctu";

    /**
     * Not to be instantiated; the class holds only constants.
     */
    private RelationsConstants() {
    }
}
