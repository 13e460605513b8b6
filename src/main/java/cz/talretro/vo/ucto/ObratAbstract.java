/*
 * Shared mapping of one turnover row as a @MappedSuperclass whose protected fields become uobraty
 * columns in Obrat. A row describes an account in an accounting period for one year and month,
 * optionally broken down by centre, activity and currency, and carries the debit (MD) and credit
 * (Dal) turnovers as doubles. Subclasses write the fields directly; outside code only reads them
 * through the getters.
 */
package cz.talretro.vo.ucto;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.nast.UcetniObdobi;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

/**
 * Obrat uctu za mesic ucetniho obdobi (tabulka {@code uobraty}); mesic 0 nese pocatecni stav.
 */
@MappedSuperclass
public abstract class ObratAbstract extends WSAbstractValueObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iducet")
    protected Ucet ucet;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iducetobdobi")
    protected UcetniObdobi ucetniObdobi;
    @Column(name = "rok", nullable = false)
    protected int rok;
    /**
     * Primitive int, so an unset month reads as 0. That is also the opening-balance month, so a
     * filter over months 1 to 12 leaves the opening state out.
     */
    @Column(name = "mesic", nullable = false)
    protected int mesic;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idstred")
    protected Stredisko stredisko;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idcinnost")
    protected Cinnost cinnost;
    /**
     * The join column is idmeny, not idmena as in Kurz. The mapping allows a null currency, as it
     * does for centre and activity.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idmeny")
    protected Mena mena;
    /**
     * A primitive with nullable = false, so a row with no movement on one side has 0 there.
     */
    @Column(name = "obratmd", nullable = false)
    protected double obratMd;
    @Column(name = "obratdal", nullable = false)
    protected double obratDal;

    public Ucet getUcet() {
        return ucet;
    }

    public int getRok() {
        return rok;
    }

    public int getMesic() {
        return mesic;
    }

    public Stredisko getStredisko() {
        return stredisko;
    }

    public Cinnost getCinnost() {
        return cinnost;
    }

    public Mena getMena() {
        return mena;
    }

    public double getObratMd() {
        return obratMd;
    }

    public double getObratDal() {
        return obratDal;
    }
}
