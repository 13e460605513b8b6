package cz.talretro.vo.dok;

import cz.talretro.vo.WSAbstractValueObject;

/**
 * Sestava, kterou se tisknou doklady jednoho druhu tisku (napr. doklad, dodaci list). Radek se
 * pocita ze sestav formulare dokladu, v databazi neni.
 */
public class AutoTisk extends WSAbstractValueObject {

    /**
     * Not an entity: the object is built in memory, both codes are fixed at construction, and the
     * constructor never sets the inherited id.
     */
    private final String formInfoCode;
    private final String reportCode;

    public AutoTisk(String formInfoCode, String reportCode) {
        this.formInfoCode = formInfoCode;
        this.reportCode = reportCode;
    }

    public String getFormInfoCode() {
        return formInfoCode;
    }

    public String getReportCode() {
        return reportCode;
    }
}
