package cz.talretro.vo.dok;

import cz.talretro.service.WSBusinessException;

import java.util.Calendar;

/**
 * Hotovostni uhrada faktury pokladnim dokladem: uhrazovana faktura, pokladna, typ a rada
 * pokladniho dokladu, castka, den a kurz uhrady. Uhradu provede ten, kdo ji pripravil; provadi
 * se nejvys jednou.
 */
public class HotovostniUhrada {

    /**
     * Provedeni uhrady.
     */
    @FunctionalInterface
    public interface Provedeni {

        /**
         * @return id uhrazujiciho (pokladniho) dokladu
         */
        int proved(HotovostniUhrada uhrada) throws WSBusinessException;
    }

    private final DoklFak faktura;
    private final Bsp pokladna;
    private final TypDokl typDokl;
    private final Rada rada;
    private final double castka;
    private final Calendar datumUhrady;
    private final boolean kurzKDatuUhrady;
    private final double kurz;
    private final double kurzMnozstvi;
    /**
     * Receives this object and reads the prepared values through its getters.
     */
    private final Provedeni provedeni;
    /**
     * Null until the payment has run; after that it holds the id of the cash document.
     */
    private Integer uhrazujiciDokladId;

    /**
     * No argument is checked here. kurz and kurzMnozstvi apply only when kurzKDatuUhrady is false.
     */
    public HotovostniUhrada(DoklFak faktura, Bsp pokladna, TypDokl typDokl, Rada rada, double castka,
            Calendar datumUhrady, boolean kurzKDatuUhrady, double kurz, double kurzMnozstvi, Provedeni provedeni) {
        this.faktura = faktura;
        this.pokladna = pokladna;
        this.typDokl = typDokl;
        this.rada = rada;
        this.castka = castka;
        this.datumUhrady = datumUhrady;
        this.kurzKDatuUhrady = kurzKDatuUhrady;
        this.kurz = kurz;
        this.kurzMnozstvi = kurzMnozstvi;
        this.provedeni = provedeni;
    }

    public DoklFak getFaktura() {
        return faktura;
    }

    public Bsp getPokladna() {
        return pokladna;
    }

    public TypDokl getTypDokl() {
        return typDokl;
    }

    public Rada getRada() {
        return rada;
    }

    public double getCastka() {
        return castka;
    }

    public Calendar getDatumUhrady() {
        return datumUhrady;
    }

    /**
     * @return true = kurz se vezme k datu uhrady, jinak plati {@link #getKurz()}
     */
    public boolean isKurzKDatuUhrady() {
        return kurzKDatuUhrady;
    }

    public double getKurz() {
        return kurz;
    }

    public double getKurzMnozstvi() {
        return kurzMnozstvi;
    }

    /**
     * Provede uhradu (jen poprve) a vrati id uhrazujiciho dokladu.
     */
    public int goAndReturnUhrazujiciDokladId() throws WSBusinessException {
        // provedeni runs at most once per object with a successful result, and later calls return
        // the stored id. If proved throws, the field stays null and the next call tries again.
        if (uhrazujiciDokladId == null) {
            uhrazujiciDokladId = provedeni.proved(this);
        }
        return uhrazujiciDokladId;
    }
}
