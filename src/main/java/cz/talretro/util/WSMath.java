package cz.talretro.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Vypocty s desetinnymi cisly.
 */
public final class WSMath {

    /** Pocet desetinnych mist mnozstvi. */
    private static final int FRACTION_DIGITS = 6;

    private WSMath() {
    }

    /**
     * Zaokrouhli cislo na 6 desetinnych mist, aby soucty typu 0.1 + 0.2 nenechavaly drobne zbytky.
     */
    public static Double roundFraction(double value) {
        return BigDecimal.valueOf(value).setScale(FRACTION_DIGITS, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * @return presna desetinna hodnota cisla (podle jeho zapisu, napr. 0.1 je 0.1)
     */
    public static BigDecimal bd(double value) {
        return BigDecimal.valueOf(value);
    }
}
