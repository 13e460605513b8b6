/*
 * Mutable stock card, one row of sskladkarta for a price-list item in a warehouse within an
 * accounting period, holding quantities in the unit of measure. The three lazy links identify the
 * card. stavMJ, pozadavkyMJ and minMJ are BigDecimal columns with scale 6 that start at zero on a
 * new instance, so sums on a fresh card do not meet null. The links and the stock and request
 * quantities have setters, so other code updates the card in place; the minimum has only a getter.
 */
package cz.talretro.vo.skl;

import java.math.BigDecimal;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.cen.Cenik;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.nast.UcetniObdobi;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Skladova karta: polozka ceniku na skladu v ucetnim obdobi.
 */
@Entity
@Table(name = "sskladkarta")
@AttributeOverride(name = "id", column = @Column(name = "idskladkarta"))
public class SkladKarta extends WSAbstractValueObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idcenik")
    private Cenik cenik;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idsklad")
    private Bsp sklad;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iducetobdobi")
    private UcetniObdobi ucetObdobi;

    /**
     * This is a lazy link, so it may return an uninitialized proxy that is loaded on first access
     * within an open session.
     */
    public Cenik getCenik() {
        return cenik;
    }

    public Bsp getSklad() {
        return sklad;
    }

    public UcetniObdobi getUcetObdobi() {
        return ucetObdobi;
    }

    /** Stav skladu v merne jednotce (prijmy minus vydeje). */
    @Column(name = "stavmj", precision = 19, scale = 6)
    private BigDecimal stavMJ = BigDecimal.ZERO;

    /** Mnozstvi vyhrazene realizovanymi pozadavky na vydej. */
    @Column(name = "pozadavkymj", precision = 19, scale = 6)
    private BigDecimal pozadavkyMJ = BigDecimal.ZERO;

    /** Skladove minimum v merne jednotce. */
    @Column(name = "minmj", precision = 19, scale = 6)
    private BigDecimal minMJ = BigDecimal.ZERO;

    public BigDecimal getMinMJ() {
        return minMJ;
    }

    public BigDecimal getStavMJ() {
        return stavMJ;
    }

    public void setStavMJ(BigDecimal stavMJ) {
        this.stavMJ = stavMJ;
    }

    public BigDecimal getPozadavkyMJ() {
        return pozadavkyMJ;
    }

    /**
     * Replaces the reserved quantity as a whole, so to add a new request, read getPozadavkyMJ, add
     * to it and pass the sum.
     */
    public void setPozadavkyMJ(BigDecimal pozadavkyMJ) {
        this.pozadavkyMJ = pozadavkyMJ;
    }

    public void setCenik(Cenik cenik) {
        this.cenik = cenik;
    }

    public void setSklad(Bsp sklad) {
        this.sklad = sklad;
    }

    public void setUcetObdobi(UcetniObdobi ucetObdobi) {
        this.ucetObdobi = ucetObdobi;
    }
}
