package cz.talretro.service.dok.impl.parovani;

import java.math.BigDecimal;

import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DoklInt;

/**
 * Zadani jednoho sparovani: uhrazovana faktura, uhrazujici doklad, castka v mene faktury a
 * nalozeni se zbytkem.
 */
public class ParovaniUhradParams {

    private final ParDoklFak doklFak;
    private final DoklInt uhrazujiciDokl;
    /**
     * The amount is in the invoice's currency, as the matching passes it.
     */
    private final BigDecimal castka;
    private final ZbytekParovani zbytek;

    public ParovaniUhradParams(ParDoklFak doklFak, DoklInt uhrazujiciDokl, BigDecimal castka, ZbytekParovani zbytek) {
        this.doklFak = doklFak;
        this.uhrazujiciDokl = uhrazujiciDokl;
        this.castka = castka;
        this.zbytek = zbytek;
    }

    public ParDoklFak getDoklFak() {
        return doklFak;
    }

    public DoklInt getUhrazujiciDokl() {
        return uhrazujiciDokl;
    }

    public BigDecimal getCastka() {
        return castka;
    }

    public ZbytekParovani getZbytek() {
        return zbytek;
    }

    /**
     * Uhrazovana faktura a zda se uhrazuje jako dobropis (uhrada v opacnem smeru pohybu).
     */
    public static class ParDoklFak {

        private final DoklFak doklFak;
        private final boolean dobropis;

        public ParDoklFak(DoklFak doklFak, boolean dobropis) {
            this.doklFak = doklFak;
            this.dobropis = dobropis;
        }

        public DoklFak getDoklFak() {
            return doklFak;
        }

        public boolean isDobropis() {
            return dobropis;
        }
    }
}
