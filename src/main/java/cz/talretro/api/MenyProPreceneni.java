package cz.talretro.api;

import java.util.Calendar;
import java.util.List;

/** Currencies of a revaluation on a date with the rates it uses. */
public class MenyProPreceneni {

    /** A currency with its rate: rate units of the home currency for amount units of this one. */
    public static class Mena {

        public final String symbol;
        public final String kod;
        /**
         * Example: kurz 25 with kurzMnozstvi 1 means 25 units of the home currency for 1 unit;
         * kurz 4 with kurzMnozstvi 100 means 4 for 100 units.
         */
        public final Number kurz;
        public final Number kurzMnozstvi;

        public Mena(String symbol, String kod, Number kurz, Number kurzMnozstvi) {
            this.symbol = symbol;
            this.kod = kod;
            this.kurz = kurz;
            this.kurzMnozstvi = kurzMnozstvi;
        }
    }

    public final Calendar datumPreceneni;
    public final List<Mena> meny;

    public MenyProPreceneni(Calendar datumPreceneni, List<Mena> meny) {
        this.datumPreceneni = datumPreceneni;
        this.meny = meny;
    }
}
