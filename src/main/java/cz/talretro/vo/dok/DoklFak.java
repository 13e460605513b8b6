package cz.talretro.vo.dok;

import cz.talretro.vo.ucto.ClenDph;
import cz.talretro.vo.ucto.ClenKonVykDph;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Fakturacni doklad: faktura vydana a prijata, pohledavka, zavazek, prodejka a dalsi doklady
 * modulu podle sloupce {@code modul}.
 */
@Entity
@Table(name = "ddoklfak")
@AttributeOverride(name = "id", column = @Column(name = "iddoklfak"))
public class DoklFak extends DokladAbstract {

    /**
     * Lazy reference; read it only while the persistence session is open.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idclendph")
    private ClenDph clenDph;

    /** Oddil kontrolniho hlaseni DPH, do ktereho doklad patri. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idclenkonvykdph")
    private ClenKonVykDph clenKonVykDph;

    /** Datum uskutecneni zdanitelneho plneni; bez nej plati datum vystaveni. */
    @Temporal(TemporalType.DATE)
    @Column(name = "datduzp")
    private Calendar datDuzp;

    /** Cislo dosle (cislo dokladu u dodavatele). */
    @Column(name = "cisdosle")
    private String cisDosle;

    @Column(name = "sumcelkem", nullable = false)
    private double sumCelkem;

    @Column(name = "sumcelkemmen", nullable = false)
    private double sumCelkemMen;

    /** Zbyva uhradit v domaci mene. */
    @Column(name = "juhsum", nullable = false)
    private double juhSum;

    /** Zbyva uhradit v cizi mene. */
    @Column(name = "juhsummen", nullable = false)
    private double juhSumMen;

    /** Stav uhrady, napr. {@code stavUhr.uhrazeno}. */
    @Column(name = "stavuhrk")
    private String stavUhrK;

    /** Stav odeslani e-mailem, napr. {@code stavMail.odeslat}. */
    @Column(name = "stavmailk")
    private String stavMailK;

    /**
     * Primitive, non-null flags: a new object starts with false, and a null cannot come back from
     * these columns.
     */
    @Column(name = "storno", nullable = false)
    private boolean storno;

    @Column(name = "bezpolozek", nullable = false)
    private boolean bezPolozek;

    @Column(name = "ucetni", nullable = false)
    private boolean ucetni;

    /** Forma uhrady, napr. {@code formaUhr.prevod}. */
    @Column(name = "formauhrk")
    private String formaUhrK;

    /** Uzivatelsky stav, napr. {@code stavUziv.bezPrikazu}. */
    @Column(name = "stavuzivk")
    private String stavUzivK;

    /** Kurz cizi meny za {@link #kurzMnozstvi} jednotek. */
    @Column(name = "kurz", nullable = false)
    private double kurz;

    /** Pocet jednotek cizi meny, za ktery plati kurz. */
    @Column(name = "kurzmnozstvi", nullable = false)
    private double kurzMnozstvi = 1;

    /** Variabilni symbol platby. */
    @Column(name = "varsym")
    private String varSym;

    /** IBAN uctu, na ktery se plati. */
    @Column(name = "iban")
    private String iban;

    /** Datum splatnosti. */
    @Temporal(TemporalType.DATE)
    @Column(name = "datsplat")
    private Calendar datSplat;

    public ClenDph getClenDph() {
        return clenDph;
    }

    public void setClenDph(ClenDph clenDph) {
        this.clenDph = clenDph;
    }

    public ClenKonVykDph getClenKonVykDph() {
        return clenKonVykDph;
    }

    public String getCisDosle() {
        return cisDosle;
    }

    public double getSumCelkem() {
        return sumCelkem;
    }

    public double getSumCelkemMen() {
        return sumCelkemMen;
    }

    public double getJuhSum() {
        return juhSum;
    }

    public double getJuhSumMen() {
        return juhSumMen;
    }

    public String getStavUhrK() {
        return stavUhrK;
    }

    public String getStavMailK() {
        return stavMailK;
    }

    public void setStavMailK(String stavMailK) {
        this.stavMailK = stavMailK;
    }

    public boolean isStorno() {
        return storno;
    }

    public boolean isBezPolozek() {
        return bezPolozek;
    }

    public boolean isUcetni() {
        return ucetni;
    }

    public String getFormaUhrK() {
        return formaUhrK;
    }

    public String getStavUzivK() {
        return stavUzivK;
    }

    public String getVarSym() {
        return varSym;
    }

    public String getIban() {
        return iban;
    }

    public Calendar getDatSplat() {
        return datSplat;
    }

    /**
     * The rate for kurzMnozstvi units, not for one unit; use getKurzZaJednotku for the per-unit
     * value.
     */
    public double getKurz() {
        return kurz;
    }

    /**
     * Starts at 1 for new objects, so kurz reads as a per-unit rate unless this is set otherwise.
     */
    public double getKurzMnozstvi() {
        return kurzMnozstvi;
    }

    /**
     * @return kurz za jednu jednotku cizi meny
     */
    public double getKurzZaJednotku() {
        // Example: kurz 25.50 for 100 units gives 0.255. A quantity of 0 returns kurz unchanged,
        // since double division would give Infinity or NaN rather than throw.
        return kurzMnozstvi == 0 ? kurz : kurz / kurzMnozstvi;
    }

    /** Polozky dokladu v jejich poradi; smazou se s dokladem. */
    @OneToMany(mappedBy = "doklFak", cascade = CascadeType.REMOVE)
    @OrderBy("cisRad")
    private List<PolFak> polozkyDokladu = new ArrayList<>();

    /**
     * Loaded ordered by cisRad. Only removal cascades, so new PolFak rows have to be persisted on
     * their own.
     */
    public List<PolFak> getPolozkyDokladu() {
        return polozkyDokladu;
    }
}
