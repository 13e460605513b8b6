package cz.talretro.api;

/**
 * Typy virtuálních evidencí: přehledy, podání a akce nad formulářem jiné evidence. Každý typ nese
 * jméno implementační třídy {@link VirtualEvidence} (veřejný konstruktor s kontextem firmy), kterou
 * načítá {@code cz.talretro.server.VirtualEvidenceImplMapping}.
 */
public enum VirtualEvidenceType implements EvidenceTypeContract {

    BANKOVNI_KNIHA("bankovni-kniha", "bank-book", "BankovniKnihaEvidenceHelper"),
    POKLADNI_KNIHA("pokladni-kniha", "cash-book", "PokladniKnihaEvidenceHelper"),
    OBJEDNANI("objednani", "ordering", "ObjednaniEvidenceHelper"),
    PAROVANI_UHRAD("parovani-uhrad", "payment-matching", "ParovaniUhradEvidenceHelper"),
    PRIZNANI_DPH("priznani-dph", "vat-return", "PriznaniDphEvidenceHelper"),
    PRIZNANI_DANE_PO("priznani-dane-po", "corporate-tax-return", "PriznaniDanPoEvidenceHelper"),
    SOUHRNNE_HLASENI("souhrnne-hlaseni", "ec-sales-list-filing", "SouhrnneHlaseniVirtualEvidenceHelper"),
    KONTROLNI_HLASENI("kontrolni-hlaseni", "vat-control-statement-filing", "KonVykDphVirtualEvidenceHelper"),
    REGZEC("regzec", "employee-registration", "RegzecEvidenceHelper"),
    JMHZ("jmhz", "jmhz-filing", "JmhzEvidenceHelper");

    /**
     * This is the prefix of every implementation class. The trailing dot joins it to the simple
     * name, e.g. cz.talretro.server.BankovniKnihaEvidenceHelper.
     */
    private static final String IMPL_PACKAGE = "cz.talretro.server.";

    private final String path;
    private final String pathEn;
    private final String implClass;

    VirtualEvidenceType(String path, String pathEn, String implSimpleName) {
        this.path = path;
        this.pathEn = pathEn;
        // The full name is built once, here, but the class is not loaded. A misspelt simple name
        // only fails when the mapping loads it.
        this.implClass = IMPL_PACKAGE + implSimpleName;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getPathEn() {
        return pathEn;
    }

    /**
     * Plné jméno implementační třídy.
     */
    public String getImplClass() {
        return implClass;
    }

    /**
     * Další cesty, pod kterými je evidence dostupná: anglická cesta.
     */
    public String[] getAliasPaths() {
        // Returns a new array on each call, so callers may change it without touching the enum.
        return new String[] {pathEn};
    }
}
