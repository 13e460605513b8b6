package cz.talretro.dao;

import cz.talretro.service.WSBusinessException;

/**
 * Chyba pri cteni nebo zapisu dat v databazi firmy.
 */
public class WSDaoException extends WSBusinessException {

    /**
     * It extends WSBusinessException, so catch blocks for business errors also receive database
     * errors.
     */
    private static final long serialVersionUID = 1L;

    public WSDaoException(String message) {
        super(message);
    }

    public WSDaoException(Throwable cause) {
        super(cause);
    }

    public WSDaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
