package cz.talretro.vo.reports;

import java.util.List;

/**
 * Data jedne osoby do hlaseni zamestnavatele CSSZ PREZEC; plni je pomocnik hlaseni a zapisuje plnic
 * XML.
 */
public class CsszPrezec {

    /** Kod akce hlaseni, napr. {@code A1}. */
    private final String akce;
    private final int idOsoba;
    /** Osobni cislo. */
    private final String kodOsoby;
    /** Id hlasenych pracovnich pomeru osoby. */
    private final List<Integer> pracPomy;

    /**
     * The fields are final and there are no setters, but the list stays mutable.
     */
    public CsszPrezec(String akce, int idOsoba, String kodOsoby, List<Integer> pracPomy) {
        this.akce = akce;
        this.idOsoba = idOsoba;
        this.kodOsoby = kodOsoby;
        // The list is kept as passed, not copied, so later changes by the caller show through
        // getPracPomy.
        this.pracPomy = pracPomy;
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
}
