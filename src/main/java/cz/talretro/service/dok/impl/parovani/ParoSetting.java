/*
 * Holds the automatic pairing settings without setters and normalises the optional inputs once, in
 * the constructor.
 */
package cz.talretro.service.dok.impl.parovani;

/**
 * Nastaveni automatickeho parovani: rezim, obdobi faktur, povoleny rozdil castek a zda rozdil
 * zauctovat (fakturu uzavrit jako uhrazenou).
 */
public class ParoSetting {

    private final Paromod paromod;
    private final ParovaniObdobi obdobi;
    private final double rozdil;
    private final boolean zauctovatRozdil;

    public ParoSetting(Paromod paromod, ParovaniObdobi obdobi, Double rozdil, Boolean zauctovatRozdil) {
        this.paromod = paromod;
        this.obdobi = obdobi;
        // A null tolerance becomes 0 and a negative one is made positive, so -2.5 becomes 2.5 and
        // the getter never returns a negative value.
        this.rozdil = rozdil == null ? 0 : Math.abs(rozdil);
        // A null flag counts as false.
        this.zauctovatRozdil = Boolean.TRUE.equals(zauctovatRozdil);
    }

    public Paromod getParomod() {
        return paromod;
    }

    public ParovaniObdobi getObdobi() {
        return obdobi;
    }

    public double getRozdil() {
        return rozdil;
    }

    public boolean isZauctovatRozdil() {
        return zauctovatRozdil;
    }
}
