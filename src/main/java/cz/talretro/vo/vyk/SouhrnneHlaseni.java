/*
 * Builds EC sales list rows in SQL from every non-cancelled invoice whose VAT classification has a
 * kodplneni. For each invoice, it sums the item bases per customer country, VAT number and
 * kodplneni. The legislation country comes from the unastaveni row with the latest platiod, nulls
 * last. Only customers in another country that was an EU member on the supply date qualify. The
 * second constructor builds a summary row from values that are already aggregated.
 */
package cz.talretro.vo.vyk;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSViewVo;
import cz.talretro.vo.adr.Stat;

import java.util.Calendar;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;
import org.hibernate.annotations.Synchronize;

/**
 * Radek souhrnneho hlaseni (jen pro cteni): zaklad polozek dokladu, jehoz cleneni DPH ma kod
 * plneni, odberateli se sidlem v jinem clenskem statu EU (ke dni plneni), nez je stat legislativy
 * firmy.
 */
@Entity
@Subselect("select min(p.idpolfak) as idsouhrnnehlaseni, l.idstat as idstatdph, coalesce(d.datduzp, d.datvyst) as datduzp,"
        + " coalesce(s.koddph, s.kod) as kodstatu, regexp_replace(a.dic, '^[A-Za-z]{2}', '') as dic, c.kodplneni,"
        + " sum(p.sumzkl) as castka, 1 as pocet from ddoklfak d join dpolfak p on p.iddoklfak = d.iddoklfak"
        + " join uclendph c on c.idclendph = d.idclendph join aadresar a on a.idadresar = d.idfirma"
        + " join astat s on s.idstat = a.idstat cross join (select n.idstatlegislativa as idstat from unastaveni n"
        + " order by n.platiod desc nulls last limit 1) l where not d.storno and c.kodplneni is not null"
        + " and s.idstat <> l.idstat and s.cleneuod <= coalesce(d.datduzp, d.datvyst)"
        + " and (s.cleneudo is null or s.cleneudo >= coalesce(d.datduzp, d.datvyst))"
        + " group by d.iddoklfak, l.idstat, s.kod, s.koddph, a.dic, c.kodplneni")
@Synchronize({"ddoklfak", "dpolfak", "uclendph", "aadresar", "astat", "unastaveni"})
@AttributeOverride(name = "id", column = @Column(name = "idsouhrnnehlaseni"))
@Immutable
public class SouhrnneHlaseni extends WSAbstractValueObject implements WSViewVo {

    /** Stat registrace k DPH, do jehoz hlaseni radek patri. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idstatdph")
    private Stat statDph;
    // This is the taxable supply date, falling back to the issue date when datduzp is null; the EU
    // membership check uses the same fallback.
    @Column(name = "datduzp")
    private Calendar datDuzp;
    /** Kod statu odberatele. */
    @Column(name = "kodstatu")
    private String kodStatu;
    /** DIC odberatele bez kodu statu. */
    @Column(name = "dic")
    private String dic;
    /** Kod plneni (0 dodani zbozi, 1 premisteni, 2 trojstranny obchod, 3 sluzby). */
    @Column(name = "kodplneni")
    private String kodPlneni;
    // This is the sum of sumzkl over the invoice's items, so item bases of 100 and -20 give 80.
    @Column(name = "castka", nullable = false)
    private double castka;
    // Every database row stands for one invoice, hence the constant 1; rows built by the
    // constructor carry whatever count is passed in.
    @Column(name = "pocet", nullable = false)
    private int pocet;

    public SouhrnneHlaseni() {
    }

    // In a summary row, statDph and datDuzp stay null and the id is unset.
    public SouhrnneHlaseni(String kodStatu, String dic, String kodPlneni, double castka, int pocet) {
        this.kodStatu = kodStatu;
        this.dic = dic;
        this.kodPlneni = kodPlneni;
        this.castka = castka;
        this.pocet = pocet;
    }

    public String getKodStatu() {
        return kodStatu;
    }

    public String getDic() {
        return dic;
    }

    public String getKodPlneni() {
        return kodPlneni;
    }

    public double getCastka() {
        return castka;
    }

    public int getPocet() {
        return pocet;
    }
}
