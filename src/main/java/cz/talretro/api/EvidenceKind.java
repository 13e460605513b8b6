package cz.talretro.api;

/**
 * Druh evidence, jak se vypisuje v seznamu evidencí a v metadatech.
 */
public enum EvidenceKind {
    /** Běžná agenda se záznamy. */
    AGENDA,
    /** Položková evidence, importuje se jen přes svůj doklad. */
    ITEM,
    /** Přehled / sestava jen pro čtení. */
    REPORT,
    /** Evidence, která jen spouští akci (služba). */
    EVIDENCE_ACTION
}
