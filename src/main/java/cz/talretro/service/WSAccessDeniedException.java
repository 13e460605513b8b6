package cz.talretro.service;

/**
 * Uzivatel nema pravo na pozadovanou akci (HTTP 403).
 */
public class WSAccessDeniedException extends WSBusinessException {

    private static final long serialVersionUID = 1L;

    public WSAccessDeniedException() {
        // Default Czech message, shown to the user like every business exception message.
        super("Přístup odepřen.");
    }

    public WSAccessDeniedException(String message) {
        super(message);
    }

    /**
     * @return HTTP status, kterym REST vrstva odpovi
     */
    public int getStatus() {
        return 403;
    }
}
