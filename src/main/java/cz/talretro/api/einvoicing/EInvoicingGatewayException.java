package cz.talretro.api.einvoicing;

/**
 * Volani brany e-fakturace se nepovedlo. {@link #getReason()} rika proc, aby volajici mohl
 * reagovat (napr. po {@link Reason#ACCESS_TOKEN_REJECTED} vyzadat novy token a zkusit to znovu).
 */
public class EInvoicingGatewayException extends Exception {

    /**
     * Fixed so serialized instances stay compatible as long as the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Duvod selhani volani brany.
     */
    public enum Reason {
        /** Brana je nedostupna nebo odpovedela necitelne; volani lze zopakovat pozdeji. */
        UNAVAILABLE,
        /** Brana odpovedela jinak, nez protokol predepisuje. */
        UNEXPECTED_RESPONSE,
        /** Brana odmitla pozadavek jako chybny. */
        REQUEST_REJECTED,
        /** Instance nebo klient nema opravneni. */
        NOT_AUTHORIZED,
        /** Pristupovy token uz brana neprijima. */
        ACCESS_TOKEN_REJECTED,
        /** Klient (firma) neni u brany registrovany. */
        CLIENT_NOT_REGISTERED,
        /** Klient (firma) uz u brany registrovany je. */
        CLIENT_ALREADY_REGISTERED,
        /** Hledany objekt (napr. prijata zprava) neexistuje. */
        NOT_FOUND,
        /** Doklad uz byl odeslan nebo je ve stavu, ktery odeslani nedovoli. */
        DOCUMENT_CONFLICT,
        /** Dokladu chybi udaje povinne pro e-fakturaci. */
        DOCUMENT_INCOMPLETE,
        /** Doklad neexistuje. */
        DOCUMENT_NOT_FOUND,
        /** Byl vycerpan limit odeslanych dokladu. */
        QUOTA_EXCEEDED
    }

    private final Reason reason;
    private final String rejectedField;

    public EInvoicingGatewayException(Reason reason, String message) {
        // The shorter constructors leave rejectedField null. Only the four-argument form names the
        // rejected field.
        this(reason, null, message, null);
    }

    public EInvoicingGatewayException(Reason reason, String message, Throwable cause) {
        this(reason, null, message, cause);
    }

    /**
     * @param rejectedField pole pozadavku, ktere brana odmitla, nebo {@code null}
     */
    public EInvoicingGatewayException(Reason reason, String rejectedField, String message, Throwable cause) {
        // reason is not checked and may be null. A switch on a null getReason() throws
        // NullPointerException, so callers that switch on it should check for null first.
        super(message, cause);
        this.reason = reason;
        this.rejectedField = rejectedField;
    }

    public Reason getReason() {
        return reason;
    }

    public String getRejectedField() {
        return rejectedField;
    }
}
