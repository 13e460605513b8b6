package cz.talretro.service;

/**
 * Kontrolovana chyba serveru (nikoli chyba obchodni logiky).
 */
public class WSServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public WSServerException(String message) {
        super(message);
    }

    /**
     * The cause is kept so the stack trace shows the original failure.
     */
    public WSServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
