package cz.talretro.api;

/**
 * Společný popis evidence v seznamu evidencí a v metadatech: typ a cesta evidence, název, stav
 * importu, druh a přístup uživatele.
 */
public abstract class AbstractEvidenceDescriptor {

    private final EvidenceTypeContract evidenceType;
    private final String nazev;
    private final ImportStatus importStatus;
    private final String code;
    private final String translationKey;
    private final boolean evidenceAccess;

    /**
     * The values are stored as given, null included. Subclasses only decide the evidence kind.
     */
    protected AbstractEvidenceDescriptor(EvidenceTypeContract evidenceType, String nazev, ImportStatus importStatus,
            String code, String translationKey, boolean evidenceAccess) {
        this.evidenceType = evidenceType;
        this.nazev = nazev;
        this.importStatus = importStatus;
        this.code = code;
        this.translationKey = translationKey;
        this.evidenceAccess = evidenceAccess;
    }

    public EvidenceTypeContract getEvidenceType() {
        return evidenceType;
    }

    /**
     * Cesta evidence v URL, vždy podle typu evidence.
     */
    public String getEvidencePath() {
        // The path is derived from the type rather than stored, so it always agrees with
        // getEvidenceType(). A null type makes this throw NullPointerException.
        return evidenceType.getPath();
    }

    public String getNazev() {
        return nazev;
    }

    public ImportStatus getImportStatus() {
        return importStatus;
    }

    public abstract EvidenceKind getEvidenceKind();

    /**
     * Kód formuláře evidence; null, když není znám.
     */
    public String getCode() {
        return code;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public boolean hasEvidenceAccess() {
        return evidenceAccess;
    }
}
