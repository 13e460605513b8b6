package cz.talretro.service.dok.impl.parovani;

import cz.talretro.vo.dok.PolFak;

/**
 * Nova, neulozena polozka faktury, ktera odpocita zalohu nebo zalohovy danovy doklad, a typ
 * vazby faktury na odpocteny doklad.
 */
public class PolozkaOdpoctu {

    private final PolFak polozka;
    private final String typVazbyDoklK;

    public PolozkaOdpoctu(PolFak polozka, String typVazbyDoklK) {
        this.polozka = polozka;
        this.typVazbyDoklK = typVazbyDoklK;
    }

    public PolFak getPolozka() {
        return polozka;
    }

    public String getTypVazbyDoklK() {
        return typVazbyDoklK;
    }
}
