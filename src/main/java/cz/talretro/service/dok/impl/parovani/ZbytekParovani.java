package cz.talretro.service.dok.impl.parovani;

/**
 * Co se stane s castkou faktury, kterou parovana castka neuhradi.
 */
public enum ZbytekParovani {
    /** Faktura zustane castecne uhrazena. */
    castecnaUhradaNeboIgnorovat,
    /** Zbytek se zauctuje (odepise) a faktura je uhrazena cela. */
    castecnaUhradaNeboZauctovat
}
