package cz.talretro.vo.dok;

import java.time.Instant;

import cz.talretro.vo.WSAbstractValueObject;

/**
 * Stav odeslane elektronicke faktury u brany elektronicke fakturace. Radek se cte z brany,
 * v databazi neni; id je id faktury.
 */
public class EFakturaStav extends WSAbstractValueObject {

    private final String stav;
    private final boolean doruceno;
    private final boolean nahlasenoDani;
    private final Instant odeslano;
    private final Instant dorucenoDne;
    private final String chyby;

    public EFakturaStav(int id, String stav, boolean doruceno, boolean nahlasenoDani, Instant odeslano,
            Instant dorucenoDne, String chyby) {
        setId(id);
        this.stav = stav;
        this.doruceno = doruceno;
        this.nahlasenoDani = nahlasenoDani;
        this.odeslano = odeslano;
        this.dorucenoDne = dorucenoDne;
        this.chyby = chyby;
    }

    /**
     * @return co s chybnou fakturou delat (oprava, opravny doklad, podpora); {@code null} bez chyby
     */
    public String getStav() {
        return stav;
    }

    public boolean isDoruceno() {
        return doruceno;
    }

    public boolean isNahlasenoDani() {
        return nahlasenoDani;
    }

    public Instant getOdeslano() {
        return odeslano;
    }

    public Instant getDorucenoDne() {
        return dorucenoDne;
    }

    public String getChyby() {
        return chyby;
    }
}
