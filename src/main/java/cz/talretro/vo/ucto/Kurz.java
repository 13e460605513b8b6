/*
 * Exchange rate of one currency valid from a given day, stored in ukurz. One unit costs kurz /
 * kurzMnozstvi; for example, a rate of 25.5 for 100 units gives 0.255 per unit. Every field has a
 * setter and the four-argument constructor sets them all, so callers can build a rate in one call
 * or fill it field by field.
 */
package cz.talretro.vo.ucto;

import cz.talretro.vo.WSAbstractValueObject;

import java.util.Calendar;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Kurz cizi meny: kolik domaci meny stoji {@link #getKurzMnozstvi()} jednotek meny.
 */
@Entity
@Table(name = "ukurz")
@AttributeOverride(name = "id", column = @Column(name = "idkurz"))
public class Kurz extends WSAbstractValueObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idmena")
    private Mena mena;

    /**
     * Home-currency amount for kurzMnozstvi units; it is a primitive with nullable = false, so an
     * unset rate reads as 0.
     */
    @Column(name = "kurz", nullable = false)
    private double kurz;

    /** Pocet jednotek meny, za ktery kurz plati. */
    @Column(name = "kurzmnozstvi", nullable = false)
    private double kurzMnozstvi = 1;

    /** Den, pro ktery kurz plati. */
    @Temporal(TemporalType.DATE)
    @Column(name = "platiodata")
    private Calendar platiOdData;

    public Mena getMena() {
        return mena;
    }

    public double getKurz() {
        return kurz;
    }

    public double getKurzMnozstvi() {
        return kurzMnozstvi;
    }

    public Calendar getPlatiOdData() {
        return platiOdData;
    }

    /**
     * Leaves kurzMnozstvi at its default of 1 and the rate at 0 until JPA fills them from the row.
     */
    public Kurz() {
    }

    /**
     * Sets kurzMnozstvi as given, overriding the default 1; pass 1 when the rate is quoted for a
     * single unit.
     */
    public Kurz(Mena mena, double kurz, double kurzMnozstvi, Calendar platiOdData) {
        this.mena = mena;
        this.kurz = kurz;
        this.kurzMnozstvi = kurzMnozstvi;
        this.platiOdData = platiOdData;
    }

    public void setMena(Mena mena) {
        this.mena = mena;
    }

    public void setKurz(double kurz) {
        this.kurz = kurz;
    }

    /**
     * For a rate quoted per 100 units, pass 100 and keep kurz as the price of those 100 units.
     */
    public void setKurzMnozstvi(double kurzMnozstvi) {
        this.kurzMnozstvi = kurzMnozstvi;
    }

    /**
     * Only the day is kept, because of TemporalType.DATE.
     */
    public void setPlatiOdData(Calendar platiOdData) {
        this.platiOdData = platiOdData;
    }
}
