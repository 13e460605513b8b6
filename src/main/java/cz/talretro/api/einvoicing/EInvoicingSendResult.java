package cz.talretro.api.einvoicing;

/**
 * Vysledek odeslani dokladu: odpoved brany v puvodnim zneni a z ni precteny odeslany doklad
 * ({@code null}, kdyz odpoved nesla precist).
 */
public class EInvoicingSendResult {

    /**
     * Kept even when sentDocument is null, so the raw answer is still available.
     */
    private final String response;
    private final EInvoicingSentDocument sentDocument;

    public EInvoicingSendResult(String response, EInvoicingSentDocument sentDocument) {
        this.response = response;
        this.sentDocument = sentDocument;
    }

    public String getResponse() {
        return response;
    }

    public EInvoicingSentDocument getSentDocument() {
        return sentDocument;
    }
}
