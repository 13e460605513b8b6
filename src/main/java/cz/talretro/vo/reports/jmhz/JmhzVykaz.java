package cz.talretro.vo.reports.jmhz;

import cz.talretro.vo.WSAbstractValueObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Jeden vykaz jednotneho mesicniho hlaseni zamestnavatele (JMHZ); sestavuje ho pomocnik hlaseni a
 * do XML ho zapisuje plnic.
 */
public class JmhzVykaz extends WSAbstractValueObject {

    private final String guid;
    private final int rok;
    private final int mesic;
    /** Typ podani, napr. {@code typPodaniMh.R}. */
    private final String typPodaniK;
    /** Variabilni symbol zamestnavatele u OSSZ. */
    private final String varSym;
    private final Calendar datumVyplneni;
    private final String ic;
    private final String nazevFirmy;
    /**
     * The list starts empty and getPolozky returns it directly. There is no add method, so items
     * are added through that reference.
     */
    private final List<Polozka> polozky = new ArrayList<>();

    /**
     * ic comes before nazevFirmy. Both are Strings, so swapping them still compiles.
     */
    public JmhzVykaz(String guid, int rok, int mesic, String typPodaniK, String varSym, Calendar datumVyplneni, String ic,
            String nazevFirmy) {
        this.guid = guid;
        this.rok = rok;
        this.mesic = mesic;
        this.typPodaniK = typPodaniK;
        this.varSym = varSym;
        this.datumVyplneni = datumVyplneni;
        this.ic = ic;
        this.nazevFirmy = nazevFirmy;
    }

    public String getGuid() {
        return guid;
    }

    public int getRok() {
        return rok;
    }

    public int getMesic() {
        return mesic;
    }

    public String getTypPodaniK() {
        return typPodaniK;
    }

    public String getVarSym() {
        return varSym;
    }

    public Calendar getDatumVyplneni() {
        return datumVyplneni;
    }

    public String getIc() {
        return ic;
    }

    public String getNazevFirmy() {
        return nazevFirmy;
    }

    public List<Polozka> getPolozky() {
        return polozky;
    }

    /**
     * Pracovni pomer ve vykazu: jeho GUID, kod osoby, druh vety (R radna, O opravna, S storno) a
     * soucty jeho mezd za mesic v poradi {@link #MZDA} ({@link cz.talretro.vo.mzdy.MzdaAbstract#castky()}).
     */
    public static final class Polozka {
        /** Udaje mezd pracovniho pomeru ve vykazu. */
        public static final String[] MZDA = {"hrubaMzda", "vymZaklSoc", "vymZaklZdrav", "pojistneSoc", "pojistneZdrav",
                "odpracHodin"};

        private final String guid;
        private final String kodOsoby;
        /**
         * One of R, O or S, as listed in the class comment. The value is not checked here.
         */
        private final String druh;
        /**
         * The length and order must match MZDA and MzdaAbstract.castky(): index 0 is hrubaMzda,
         * index 5 is odpracHodin. The array is kept as passed, not copied.
         */
        private final double[] mzda;

        public Polozka(String guid, String kodOsoby, String druh, double[] mzda) {
            this.guid = guid;
            this.kodOsoby = kodOsoby;
            this.druh = druh;
            this.mzda = mzda;
        }

        public double[] getMzda() {
            return mzda;
        }

        public String getGuid() {
            return guid;
        }

        public String getKodOsoby() {
            return kodOsoby;
        }

        public String getDruh() {
            return druh;
        }
    }
}
