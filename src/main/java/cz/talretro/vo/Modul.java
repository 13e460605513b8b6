package cz.talretro.vo;

/**
 * Modul dokladu podle kodu formulare (napr. {@code FAV}, {@code BAN}); kod muze byt i
 * {@code null} u formulare bez modulu.
 */
public final class Modul {

    private final String kod;

    private Modul(String kod) {
        this.kod = kod;
    }

    /**
     * @param kod kod modulu
     * @return modul s kodem
     */
    public static Modul of(String kod) {
        // Each call gives a new instance, and equals is not overridden. Compare modules through
        // the is... methods, not ==.
        return new Modul(kod);
    }

    /** Faktury prijate. */
    public boolean isFap() {
        // The constant goes first, so a null code gives false instead of throwing. A module
        // without a code answers false to every check.
        return "FAP".equals(kod);
    }

    /** Objednavky prijate. */
    public boolean isObp() {
        return "OBP".equals(kod);
    }

    /** Sklad. */
    public boolean isSkl() {
        return "SKL".equals(kod);
    }

    /** Uplatneni dane u pohledavek. */
    public boolean isTxp() {
        return "TXP".equals(kod);
    }

    /** Uplatneni dane u zavazku. */
    public boolean isTxz() {
        return "TXZ".equals(kod);
    }

    /** Penezni doklady: banka a pokladna. */
    public boolean isFinance() {
        // True for both bank and cash; isBan narrows this to bank only.
        return "BAN".equals(kod) || "POK".equals(kod);
    }

    /** Banka. */
    public boolean isBan() {
        return "BAN".equals(kod);
    }

    /**
     * Modul, jehoz doklady mohou mit smer pohybu vydej: vydane faktury, prodejky a pohledavky a moduly
     * s obema smery (banka, pokladna, sklad).
     */
    public boolean isVydejSupported() {
        // FAV, PRO and PHL issue only; BAN, POK and SKL go both ways. FAP, OBP, TXP and TXZ give
        // false.
        return "FAV".equals(kod) || "PRO".equals(kod) || "PHL".equals(kod) || "BAN".equals(kod) || "POK".equals(kod)
                || "SKL".equals(kod);
    }

    @Override
    public String toString() {
        return kod;
    }
}
