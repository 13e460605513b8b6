package cz.talretro.api;

import java.util.Calendar;
import java.util.List;

/** Currencies that need a rate for the revaluation on a date but have none. */
public class MenyBezKurzu {

    public final Calendar datumPreceneni;
    /** Codes of the currencies, sorted. */
    public final List<String> kodyMen;

    public MenyBezKurzu(Calendar datumPreceneni, List<String> kodyMen) {
        this.datumPreceneni = datumPreceneni;
        // The list is kept as given; this class does not sort it, so the caller must.
        this.kodyMen = kodyMen;
    }
}
