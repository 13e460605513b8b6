/*
 * Declares the contract operations of the evidence: generating invoices from one contract or from
 * every contract as of a date, and valorizing contracts from the properties of an action. Invoice
 * generation returns a GenerovaniFakturResult holding the documents, a message and a list of
 * errors. Business failures surface as WSBusinessException.
 */
package cz.talretro.api;

import cz.talretro.api.actions.ValorizujSmlouvy;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.dok.Doklad;

import java.time.LocalDate;
import java.util.List;

/**
 * Evidence smluv: generovani faktur ze smluv a valorizace.
 */
public interface SmlouvaEvidence {
    /**
     * RequestArgs carries the request context together with the URL suffix that is added to
     * generated links.
     */
    GenerovaniFakturResult generujFaktury(Long smlouvaId, LocalDate datumGenerovani, RequestArgs requestArgs)
            throws WSBusinessException;

    GenerovaniFakturResult generujFakturyProVsechnySmlouvy(LocalDate datumGenerovani, RequestArgs requestArgs)
            throws WSBusinessException;

    /**
     * Takes a bare RequestContext rather than RequestArgs and returns an int instead of a result
     * object.
     */
    int valorizujSmlouvy(ValorizujSmlouvy actionProps, RequestContext context) throws WSBusinessException;

    /**
     * Vysledek generovani faktur ze smluv: vygenerovane doklady, zprava pro uzivatele a chyby.
     */
    final class GenerovaniFakturResult {
        public final List<Doklad> vygenerovaneDoklady;
        public final String zprava;
        public final List<String> chyby;

        /**
         * Stores the three references as given, so the lists stay shared with whoever passed them
         * in.
         */
        public GenerovaniFakturResult(List<Doklad> vygenerovaneDoklady, String zprava, List<String> chyby) {
            this.vygenerovaneDoklady = vygenerovaneDoklady;
            this.zprava = zprava;
            this.chyby = chyby;
        }
    }
}
