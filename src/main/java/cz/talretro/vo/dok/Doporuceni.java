package cz.talretro.vo.dok;

import javax.persistence.Entity;

import org.hibernate.annotations.Immutable;

/**
 * Doporucena castka odpoctu zalohy z faktury v jedne sazbe DPH: mensi z castky, kterou lze ze
 * zalohy jeste odecist, a castky faktury v teto sazbe. Radek se pocita; mapovani popisuje jeho
 * vlastnosti.
 */
@Entity
@Immutable
public class Doporuceni extends CastkyKOdpoctu {

    protected Doporuceni() {
    }

    public Doporuceni(int id, String typSzbDphK, double szbDph, double zaklad, double dph, double celkem) {
        super(id, typSzbDphK, szbDph, zaklad, dph, celkem);
    }
}
