package cz.talretro.service.dok.impl.parovani;

import java.util.Calendar;

/**
 * Ktere faktury automaticke parovani k uhrade hleda podle data vystaveni.
 */
public enum ParovaniObdobi {
    /** Faktury vystavene kdykoli. */
    VSECHNA,
    /** Faktury vystavene ve stejnem roce jako uhrada. */
    ROK_UHRADY,
    /** Faktury vystavene nejvys rok pred uhradou. */
    POSLEDNI_ROK;

    public static final ParovaniObdobi DEFAULT = VSECHNA;

    /**
     * @param name jmeno obdobi (velikost pismen a pomlcky misto podtrzitek nevadi)
     * @return obdobi; {@code null}, kdyz takove neni
     */
    public static ParovaniObdobi getEnum(String name) {
        for (ParovaniObdobi p : values()) {
            if (p.name().equalsIgnoreCase(name.replace('-', '_'))) {
                return p;
            }
        }
        return null;
    }

    /**
     * @return nejdrivejsi datum vystaveni faktury k uhrade ze dne; {@code null} = bez omezeni
     */
    public Calendar od(Calendar datumUhrady) {
        if (this == VSECHNA || datumUhrady == null) {
            return null;
        }
        Calendar c = (Calendar) datumUhrady.clone();
        if (this == ROK_UHRADY) {
            c.set(Calendar.DAY_OF_YEAR, 1);
        } else {
            c.add(Calendar.YEAR, -1);
        }
        return c;
    }
}
