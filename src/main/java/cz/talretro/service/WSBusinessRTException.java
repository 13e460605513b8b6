package cz.talretro.service;

/**
 * Nekontrolovana chyba obchodni logiky, pro mista, ktera nesmi hlasit kontrolovanou vyjimku.
 */
public class WSBusinessRTException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WSBusinessRTException(String message) {
        super(message);
    }

    public WSBusinessRTException(Throwable cause) {
        // The cause's own message is used, not its toString. A null cause throws
        // NullPointerException here.
        super(cause.getMessage(), cause);
    }

    public WSBusinessRTException(String message, Throwable cause) {
        super(message, cause);
    }
}
