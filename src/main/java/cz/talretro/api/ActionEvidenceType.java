package cz.talretro.api;

/**
 * Typy akčních evidencí: přepočty a hromadné akce, které mají vlastní formulář jen kvůli
 * přístupovým právům.
 */
public enum ActionEvidenceType implements EvidenceTypeContract {

    /**
     * The first string is the path and the second its English form from getPathEn. Both end up in
     * API URLs, so changing one changes that address.
     */
    PREPOCET_SKLADU("prepocet-skladu", "stock-recalculation"),
    REALIZACE_POZADAVKU("realizace-pozadavku", "request-fulfilment"),
    PREPOCET_OBRATU("prepocet-obratu", "turnover-recalculation"),
    PREPOCET_DAN_EVID("prepocet-dan-evid", "tax-records-recalculation");

    private final String path;
    private final String pathEn;

    ActionEvidenceType(String path, String pathEn) {
        this.path = path;
        this.pathEn = pathEn;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getPathEn() {
        return pathEn;
    }
}
