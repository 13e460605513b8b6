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
 * Radek kontrolniho hlaseni DPH (jen pro cteni).
 */
@Entity
@Table(name = "vkonvykdph")
@AttributeOverride(name = "id", column = @Column(name = "idkonvykdph"))
@Immutable
public class KonVykDph extends WSAbstractValueObject implements WSViewVo {

    /** Stat registrace k DPH, do jehoz hlaseni radek patri. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idstatdph")
    private Stat statDph;
    /** Datum uskutecneni zdanitelneho plneni. */
    @Column(name = "datduzp")
    private Calendar datDuzp;
    /** Oddil kontrolniho hlaseni (A1 ... B3); null = doklad se do hlaseni nezaradil. */
    @Column(name = "oddil")
    private String oddil;
    /** Radek priznani DPH, do ktereho se zaklad a dan pocitaji. */
    @Column(name = "radekpriznani")
    private String radekPriznani;
    @Column(name = "dic")
    private String dic;
    /** Evidencni cislo dokladu. */
    @Column(name = "cisdokl")
    private String cisDokl;
    @Column(name = "zaklad", nullable = false)
    private double zaklad;
    @Column(name = "dan", nullable = false)
    private double dan;

    public KonVykDph() {
    }

    /** Souhrnny radek oddilu (bez dokladu). */
    public KonVykDph(String oddil, double zaklad, double dan) {
        this.oddil = oddil;
        this.zaklad = zaklad;
        this.dan = dan;
    }

    public Calendar getDatDuzp() {
        return datDuzp;
    }

    public String getOddil() {
        return oddil;
    }

    public String getRadekPriznani() {
        return radekPriznani;
    }

    public String getDic() {
        return dic;
    }

    public String getCisDokl() {
        return cisDokl;
    }

    public double getZaklad() {
        return zaklad;
    }

    public double getDan() {
        return dan;
    }
}
