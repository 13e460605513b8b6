package cz.talretro.util;

/**
 * Funkce neni na licenci firmy povolena (HTTP 402 Payment Required).
 */
public class PaymentRequiredException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PaymentRequiredException() {
        super("Funkce není na licenci povolena.");
    }

    public PaymentRequiredException(String message) {
        super(message);
    }

    /**
     * @return HTTP status, kterym REST vrstva odpovi
     */
    public int getStatus() {
        // Always 402, whatever the message.
        return 402;
    }
}
