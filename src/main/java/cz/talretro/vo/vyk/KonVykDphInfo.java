package cz.talretro.vo.vyk;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.ucto.PriznaniKonVykDph;

import java.util.Calendar;
import java.util.List;

/**
 * Hlavicka kontrolniho hlaseni DPH (neuklada se): stat legislativy, obdobi (rok a mesic, nebo rok a
 * ctvrtleti), druh hlaseni, udaje odpovedi na vyzvu a radky hlaseni.
 */
public class KonVykDphInfo extends WSAbstractValueObject {

    /**
     * Fixed at construction. It alone decides isSumB3Applied.
     */
    private final String statKodDph;
    private Calendar vyhotoveno;
    /**
     * 0 until set.
     */
    private int rok;
    /**
     * Null until set. The setters take int, so once a value is set it can't be cleared back to
     * null through them.
     */
    private Integer mesic;
    private Integer ctvrt;
    private String druh;
    private String vyzvaOdp;
    private String cisJednaci;
    private Calendar duvody;
    private PriznaniKonVykDph dodatecneOproti;
    /**
     * Stored as passed, not copied, so later changes to the caller's list show through.
     */
    private List<KonVykDph> data;

    /**
     * @param statKodDph kod statu legislativy pro DPH, napr. {@code CZ}, {@code SK}
     */
    public KonVykDphInfo(String statKodDph) {
        this.statKodDph = statKodDph;
    }

    public String getStatKodDph() {
        return statKodDph;
    }

    /**
     * Soucet sekce B3 se pocita jen u slovenskeho kontrolniho vykazu.
     */
    public boolean isSumB3Applied() {
        // The comparison is exact and null-safe: a null or lowercase code gives false.
        return "SK".equals(statKodDph);
    }

    public Calendar getVyhotoveno() {
        return vyhotoveno;
    }

    public void setVyhotoveno(Calendar vyhotoveno) {
        this.vyhotoveno = vyhotoveno;
    }

    public int getRok() {
        return rok;
    }

    public void setRok(int rok) {
        this.rok = rok;
    }

    /** Mesic 1-12 u mesicniho hlaseni, jinak {@code null}. */
    public Integer getMesic() {
        return mesic;
    }

    public void setMesic(int mesic) {
        this.mesic = mesic;
    }

    /** Ctvrtleti 1-4 u ctvrtletniho hlaseni, jinak {@code null}. */
    public Integer getCtvrt() {
        return ctvrt;
    }

    public void setCtvrt(int ctvrt) {
        this.ctvrt = ctvrt;
    }

    /** Druh hlaseni, napr. {@code B} (radne), {@code D} (dodatecne). */
    public String getDruh() {
        return druh;
    }

    public void setDruh(String druh) {
        this.druh = druh;
    }

    /** Kod odpovedi na vyzvu spravce dane; {@code null}, kdyz hlaseni neni odpovedi. */
    public String getVyzvaOdp() {
        return vyzvaOdp;
    }

    public void setVyzvaOdp(String vyzvaOdp) {
        this.vyzvaOdp = vyzvaOdp;
    }

    /** Cislo jednaci vyzvy. */
    public String getCisJednaci() {
        return cisJednaci;
    }

    public void setCisJednaci(String cisJednaci) {
        this.cisJednaci = cisJednaci;
    }

    /** Den zjisteni duvodu naslednego hlaseni. */
    public Calendar getDuvody() {
        return duvody;
    }

    public void setDuvody(Calendar duvody) {
        this.duvody = duvody;
    }

    /** Puvodni hlaseni, ktere dodatecne hlaseni opravuje. */
    public PriznaniKonVykDph getDodatecneOproti() {
        return dodatecneOproti;
    }

    public void setDodatecneOproti(PriznaniKonVykDph dodatecneOproti) {
        this.dodatecneOproti = dodatecneOproti;
    }

    public List<KonVykDph> getData() {
        return data;
    }

    public void setData(List<KonVykDph> data) {
        this.data = data;
    }
}
