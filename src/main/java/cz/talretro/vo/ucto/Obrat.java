/*
 * Concrete turnover entity for table uobraty. Its fields come from ObratAbstract; this class adds
 * a constructor that sets every column and pricti, which adds further amounts to an existing row
 * in place.
 */
package cz.talretro.vo.ucto;

import cz.talretro.vo.nast.UcetniObdobi;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Obrat uctu za mesic (formular 2008), prepocitavany z pohybu na uctech.
 */
@Entity
@Table(name = "uobraty")
@AttributeOverride(name = "id", column = @Column(name = "idobrat"))
public class Obrat extends ObratAbstract {

    /**
     * No-argument constructor used by JPA when loading rows.
     */
    public Obrat() {
    }

    public Obrat(Ucet ucet, UcetniObdobi ucetniObdobi, int rok, int mesic, Stredisko stredisko, Cinnost cinnost,
            Mena mena, double obratMd, double obratDal) {
        this.ucet = ucet;
        this.ucetniObdobi = ucetniObdobi;
        this.rok = rok;
        this.mesic = mesic;
        this.stredisko = stredisko;
        this.cinnost = cinnost;
        this.mena = mena;
        this.obratMd = obratMd;
        this.obratDal = obratDal;
    }

    /** Pricte obraty stran MD a Dal. */
    public void pricti(double md, double dal) {
        // Plain double addition, so repeated sums carry binary rounding; for example, adding 0.1
        // to 0.2 gives 0.30000000000000004. Negative arguments reduce the turnover.
        obratMd += md;
        obratDal += dal;
    }
}
