package cz.talretro.vo.dok;

/**
 * Doporucena castka odpoctu zalohy z faktury v jedne sazbe DPH: mensi z castky, kterou lze ze
 * zalohy jeste odecist, a castky faktury v teto sazbe. Radek se pocita, v databazi neni.
 */
public class Doporuceni extends CastkyKOdpoctu {

    public Doporuceni(int id, String typSzbDphK, double szbDph, double zaklad, double dph, double celkem) {
        super(id, typSzbDphK, szbDph, zaklad, dph, celkem);
    }
}
