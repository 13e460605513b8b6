package cz.talretro.service;

/**
 * Nekontrolovana chyba serveru (napr. pri upgradu databaze), ktera zastavi probihajici operaci.
 */
public class WSServerRTException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * It is unchecked, so it passes through methods that declare no exceptions while keeping the
     * cause.
     */
    public WSServerRTException(String message, Throwable cause) {
        super(message, cause);
    }
}
