/*
 * Business exception for EDI message failures, passing its message and optional cause to
 * WSBusinessException.
 */
package cz.talretro.service.edi;

import cz.talretro.service.WSBusinessException;

/**
 * Chyba pri vytvareni nebo cteni zpravy EDI.
 */
public class EDIException extends WSBusinessException {

    private static final long serialVersionUID = 1L;

    public EDIException(String message) {
        super(message);
    }

    public EDIException(String message, Throwable cause) {
        super(message, cause);
    }
}
