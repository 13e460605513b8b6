package cz.talretro.dao;

/**
 * Chyba databaze, jejiz zprava je uz prelozena do jazyka uzivatele a predava se mu beze zmeny.
 */
public class WSDaoLocalizedException extends WSDaoException {

    private static final long serialVersionUID = 1L;

    /**
     * A catch of WSDaoException also catches this subclass, so test for it first.
     */
    public WSDaoLocalizedException(String message) {
        super(message);
    }

    public WSDaoLocalizedException(String message, Throwable cause) {
        super(message, cause);
    }
}
