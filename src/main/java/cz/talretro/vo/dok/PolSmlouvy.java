/*
 * Contract line entity in dpolsmlouvy with id column idpolsmlouvy, owned by one Smlouva through
 * idsmlouva. The non-null boolean externi decides which of the two filtered collections in Smlouva
 * and SmlouvaView the line appears in. cenaMj is the only field with a setter.
 */
package cz.talretro.vo.dok;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Polozka smlouvy.
 */
@Entity
@Table(name = "dpolsmlouvy")
@AttributeOverride(name = "id", column = @Column(name = "idpolsmlouvy"))
public class PolSmlouvy extends WSAbstractValueObject {

    /**
     * Owning side of the relation: Smlouva's collections are mappedBy this field, so the idsmlouva
     * value written to the table comes from here, not from those sets.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idsmlouva")
    private Smlouva smlouva;

    /** Externi polozka smlouvy. */
    @Column(name = "externi", nullable = false)
    private boolean externi;

    @Column(name = "nazev")
    private String nazev;

    @Column(name = "mnozmj", nullable = false)
    private double mnozMj;

    /** Cena za jednotku bez DPH. */
    @Column(name = "cenamj", nullable = false)
    private double cenaMj;

    /** Sazba DPH v procentech. */
    @Column(name = "szbdph", nullable = false)
    private double szbDph;

    @Column(name = "typszbdphk")
    private String typSzbDphK;

    public String getNazev() {
        return nazev;
    }

    public double getMnozMj() {
        return mnozMj;
    }

    public double getCenaMj() {
        return cenaMj;
    }

    /**
     * Changes only the in-memory price; a managed instance writes it to cenamj when the
     * persistence context flushes.
     */
    public void setCenaMj(double cenaMj) {
        this.cenaMj = cenaMj;
    }

    public double getSzbDph() {
        return szbDph;
    }

    public String getTypSzbDphK() {
        return typSzbDphK;
    }

    public Smlouva getSmlouva() {
        return smlouva;
    }

    public boolean isExterni() {
        return externi;
    }
}
