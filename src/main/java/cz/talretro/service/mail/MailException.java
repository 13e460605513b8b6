package cz.talretro.service.mail;

import cz.talretro.service.WSBusinessException;

/**
 * E-mail nelze sestavit nebo odeslat (napr. chybi adresat).
 */
public class MailException extends WSBusinessException {

    private static final long serialVersionUID = 1L;

    /**
     * As a WSBusinessException it passes through methods that declare only that type.
     */
    public MailException(String message) {
        super(message);
    }

    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
