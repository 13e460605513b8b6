/*
 * Declares a purchase or sales analysis: defaults for the form's date range and switches, and
 * init(), which takes the chosen options with a request context.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.Calendar;
import java.util.List;

/**
 * Analyza nakupu nebo prodeje: vychozi hodnoty formulare a nastaveni analyzy.
 */
public interface AnalyzaNakupuProdejeEvidence {
    Calendar getDefaultDatumOd();

    Calendar getDefaultDatumDo();

    boolean getDefaultDatumyUcetne();

    boolean getDefaultNekatalogovePolozky();

    boolean getDefaultNeucetniDoklady();

    boolean getDefaultMesicniSumace();

    /**
     * The cost centres, company and price list come as strings, as do what to analyse and how to
     * break it down.
     */
    void init(String analyzovat, String clenit, Calendar datumOd, Calendar datumDo, boolean datumyUcetne,
            List<String> strediskaStr, String firmaStr, String cenikStr, boolean nekatalogovePolozky,
            boolean neucetniDoklady, boolean mesicniSumace, RequestContext requestContext) throws WSBusinessException;

    /** Druh analyzy: nakup nebo prodej. */
    enum TypAnalyzy {
        NAKUP,
        PRODEJ;

        /**
         * True only for PRODEJ; NAKUP gives false.
         */
        public boolean jeProdej() {
            return this == PRODEJ;
        }
    }
}
