package cz.talretro.dao;

/**
 * Chyba databaze se zpravou z jazykoveho balicku; volajici ji predava dal beze zmeny, misto aby
 * ji nahradil obecnou zpravou.
 */
public class WSBundleableDaoException extends WSDaoException {

    private static final long serialVersionUID = 1L;

    /**
     * It extends WSDaoException, so a catch block for it must come before one for WSDaoException.
     */
    public WSBundleableDaoException(String message) {
        super(message);
    }

    public WSBundleableDaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
