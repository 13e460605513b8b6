package cz.talretro.api;

import java.util.List;
import java.util.Map;

/**
 * A VAT state in the form data of a VAT return: its code and names, whether XML and PDF output
 * are supported, the kinds of return, the reports and the parameters of the chosen period.
 */
public class StatDph {

    public final String kod;
    public final String nazev;
    public final String nazevA;
    public final String nazevB;
    public final String nazevC;
    /**
     * This says whether the state's return can be written as XML. The pdf field does the same for
     * PDF.
     */
    public final boolean xml;
    public final boolean pdf;
    public final List<Druh> druhy;
    public final List<ReportDescriptor> reporty;
    /**
     * This field is not final, unlike the rest, because setParametry fills in the period's
     * parameters after construction.
     */
    public Map<String, Object> parametry;

    public StatDph(String kod, String nazev, String nazevA, String nazevB, String nazevC, boolean xml, boolean pdf,
            List<Druh> druhy, List<ReportDescriptor> reporty, Map<String, Object> parametry) {
        this.kod = kod;
        this.nazev = nazev;
        this.nazevA = nazevA;
        this.nazevB = nazevB;
        this.nazevC = nazevC;
        this.xml = xml;
        this.pdf = pdf;
        this.druhy = druhy;
        this.reporty = reporty;
        this.parametry = parametry;
    }

    /** An entry for a code that is no known state: only the kinds, no output. */
    public StatDph(List<Druh> druhy) {
        // There is no code and no names, neither XML nor PDF is offered, and there are no reports
        // or parameters.
        this(null, null, null, null, null, false, false, druhy, null, null);
    }

    /** Code of the state; null for an entry of an unknown code. */
    public String getKod() {
        return kod;
    }

    /** Parameters of the chosen period (e.g. the VAT coefficients). */
    public void setParametry(Map<String, Object> parametry) {
        this.parametry = parametry;
    }
}
