package cz.talretro.service.edi;

import cz.talretro.vo.Modul;

/**
 * Druhy zprav EDI, ktere server zapisuje a cte, a moduly dokladu, ke kterym patri: vydana faktura
 * jde ven jako {@code INVOIC} a u odberatele se nacte jako prijata faktura, vydana objednavka jako
 * {@code ORDERS} do prijatych objednavek, vydejka skladu jako dodaci list {@code DESADV} do
 * prijemky.
 */
enum EdiDocument {

    /** Faktura. */
    INVOIC("380", "47", "BY", "FAV", "FAP"),
    /** Objednavka. */
    ORDERS("220", "21", "SU", "OBV", "OBP"),
    /** Dodaci list (avizo o expedici). */
    DESADV("351", "12", "BY", "SKL", "SKL");

    /** Kod dokladu v segmentu BGM. */
    final String bgmCode;
    /** Kvalifikator mnozstvi v segmentu QTY. */
    final String qtyQualifier;
    /** Role partnera v segmentu NAD u odesilatele zpravy (u prijemce je to role odesilatele). */
    final String partnerRole;
    /**
     * Module codes matched against Modul.toString(). SKL is both the export and the import module
     * of DESADV, so a warehouse receipt maps to DESADV in both directions.
     */
    private final String exportModul;
    private final String importModul;

    EdiDocument(String bgmCode, String qtyQualifier, String partnerRole, String exportModul, String importModul) {
        this.bgmCode = bgmCode;
        this.qtyQualifier = qtyQualifier;
        this.partnerRole = partnerRole;
        this.exportModul = exportModul;
        this.importModul = importModul;
    }

    /**
     * @return role odesilatele zpravy v segmentu NAD
     */
    String senderRole() {
        // The sender is the other side of partnerRole: INVOIC and DESADV (BY) give SU, ORDERS (SU)
        // gives BY. Any role other than BY also gives BY.
        return "BY".equals(partnerRole) ? "SU" : "BY";
    }

    /**
     * @return zprava, kterou se doklady modulu posilaji; null, kdyz modul EDI nevysila
     */
    static EdiDocument forExport(Modul modul) {
        // Scans in declaration order and returns the first match. The modul must not be null,
        // since its toString() is called.
        for (EdiDocument d : values()) {
            if (d.exportModul.equals(modul.toString())) {
                return d;
            }
        }
        return null;
    }

    /**
     * @return zprava, ktera se do modulu nacita; null, kdyz modul EDI neprijima
     */
    static EdiDocument forImport(Modul modul) {
        // The first match wins, as in forExport; a module with no import message gives null, not
        // an exception.
        for (EdiDocument d : values()) {
            if (d.importModul.equals(modul.toString())) {
                return d;
            }
        }
        return null;
    }
}
