package cz.talretro.service;

/**
 * Kontrolovana chyba obchodni logiky; jeji zprava je urcena uzivateli.
 */
public class WSBusinessException extends Exception {

    private static final long serialVersionUID = 1L;

    public WSBusinessException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message becomes the cause's toString, which may read poorly to a
     * user.
     */
    public WSBusinessException(Throwable cause) {
        super(cause);
    }

    public WSBusinessException(String message, Throwable cause) {
        super(message, cause);
    }
}
