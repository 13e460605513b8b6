package cz.talretro.vo.vyk;

import cz.talretro.vo.WSViewVo;
import cz.talretro.vo.ucto.Cinnost;
import cz.talretro.vo.ucto.ObratAbstract;
import cz.talretro.vo.ucto.Stredisko;
import cz.talretro.vo.ucto.Ucet;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Formula;
import org.hibernate.annotations.Immutable;

/**
 * Stav uctu (jen pro cteni): mesicni obraty uctu; {@link #soucet} z nich sklada stav uctu za
 * obdobi.
 */
@Entity
@Table(name = "uobraty")
@AttributeOverride(name = "id", column = @Column(name = "idobrat"))
@Immutable
public class StavUctu extends ObratAbstract implements WSViewVo {

    /** Pocatecni stav (obraty mesice 0) strany MD minus Dal. */
    @Formula("0")
    private double pocStav;

    /** Konecny stav: pocatecni stav plus obrat MD minus obrat Dal. */
    @Formula("0")
    private double konStav;

    /**
     * Loaded rows read pocStav and konStav as 0 through Formula; only pricti fills them.
     */
    public StavUctu() {
    }

    /**
     * @return novy soucet za ucet (a stredisko, cinnost), do ktereho se pricitaji obraty
     */
    public static StavUctu soucet(Ucet ucet, Stredisko stredisko, Cinnost cinnost) {
        // Starts with all sums at zero. The row is only summed into, never loaded.
        StavUctu stav = new StavUctu();
        stav.ucet = ucet;
        stav.stredisko = stredisko;
        stav.cinnost = cinnost;
        return stav;
    }

    /**
     * Pricte mesicni obrat: obraty mesice 0 do pocatecniho stavu, ostatni do obratu.
     */
    public void pricti(ObratAbstract obrat) {
        // Month 0 holds the opening balance, so it goes to pocStav and not to the turnovers.
        if (obrat.getMesic() == 0) {
            pocStav += obrat.getObratMd() - obrat.getObratDal();
        } else {
            obratMd += obrat.getObratMd();
            obratDal += obrat.getObratDal();
        }
        // Recomputed after every addition: opening 100, MD 50 and Dal 30 give 120.
        konStav = pocStav + obratMd - obratDal;
    }

    public double getPocStav() {
        return pocStav;
    }

    public double getKonStav() {
        return konStav;
    }
}
