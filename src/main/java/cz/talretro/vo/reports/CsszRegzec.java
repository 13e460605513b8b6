package cz.talretro.vo.reports;

import cz.talretro.vo.WSAbstractValueObject;

import java.util.Calendar;
import java.util.List;

/**
 * Data jedne osoby do hlaseni zamestnavatele CSSZ o nastupu a skonceni zamestnani (REGZEC); plni je
 * pomocnik hlaseni a zapisuje plnic XML.
 */
public class CsszRegzec extends WSAbstractValueObject {

    /** Kod akce hlaseni, napr. {@code A1}. */
    private final String akce;
    private final int idOsoba;
    /** Osobni cislo. */
    private final String kodOsoby;
    /** Id hlasenych pracovnich pomeru osoby. */
    private final List<Integer> pracPomy;
    /** Den, ke kteremu se hlaseni vztahuje (u opravy den opravovaneho hlaseni). */
    private final Calendar datum;

    /**
     * All fields are final and set only here, even though the class extends WSAbstractValueObject.
     */
    public CsszRegzec(String akce, int idOsoba, String kodOsoby, List<Integer> pracPomy, Calendar datum) {
        this.akce = akce;
        this.idOsoba = idOsoba;
        this.kodOsoby = kodOsoby;
        // The list is kept as passed, not copied, so later changes by the caller show through.
        this.pracPomy = pracPomy;
        // The same Calendar instance is kept, so changing it afterwards changes the report.
        this.datum = datum;
    }

    public String getAkce() {
        return akce;
    }

    public int getIdOsoba() {
        return idOsoba;
    }

    public String getKodOsoby() {
        return kodOsoby;
    }

    public List<Integer> getPracPomy() {
        return pracPomy;
    }

    public Calendar getDatum() {
        return datum;
    }
}
