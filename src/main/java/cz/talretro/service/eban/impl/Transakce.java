package cz.talretro.service.eban.impl;

import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.dok.DoklInt;

/**
 * Vysledek zpracovani jedne transakce stazene z banky: ucet, vznikly doklad (nebo {@code null})
 * a zprava; chybova transakce doklad nema.
 */
public class Transakce {

    /**
     * All fields are final and set once. doklad and msg may be null, and
     * vytvorPopisVysledkuNacitani counts doklad and error separately.
     */
    private final Bsp bsp;
    private final DoklInt doklad;
    private final boolean error;
    private final String msg;

    public Transakce(Bsp bsp, DoklInt doklad, boolean error, String msg) {
        this.bsp = bsp;
        this.doklad = doklad;
        this.error = error;
        this.msg = msg;
    }

    public Bsp getBsp() {
        return bsp;
    }

    public DoklInt getDoklad() {
        return doklad;
    }

    public boolean isError() {
        return error;
    }

    public String getMsg() {
        return msg;
    }
}
