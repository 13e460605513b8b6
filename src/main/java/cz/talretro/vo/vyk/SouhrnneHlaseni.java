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
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Radek souhrnneho hlaseni (jen pro cteni).
 */
@Entity
@Table(name = "vsouhrnnehlaseni")
@AttributeOverride(name = "id", column = @Column(name = "idsouhrnnehlaseni"))
@Immutable
public class SouhrnneHlaseni extends WSAbstractValueObject implements WSViewVo {

    /** Stat registrace k DPH, do jehoz hlaseni radek patri. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idstatdph")
    private Stat statDph;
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
    @Column(name = "castka", nullable = false)
    private double castka;
    @Column(name = "pocet", nullable = false)
    private int pocet;

    public SouhrnneHlaseni() {
    }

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
