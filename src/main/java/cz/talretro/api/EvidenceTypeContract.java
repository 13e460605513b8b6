package cz.talretro.api;

/**
 * Společný kontrakt typů evidencí ({@link EvidenceType}, {@link VirtualEvidenceType},
 * {@link ActionEvidenceType}): jméno evidence v URL.
 */
public interface EvidenceTypeContract {

    /**
     * Cesta evidence v URL, např. {@code "adresar"}.
     */
    String getPath();

    /**
     * Anglická cesta evidence v URL.
     */
    String getPathEn();
}
