package cz.talretro;

/**
 * Chyba aplikace pri hromadne operaci, kterou volajici hlasi uzivateli jako chybu vysledku.
 */
public class WSApplicationException extends Exception {

    /**
     * Exceptions are serializable; a fixed version id keeps the serialized form stable between
     * builds.
     */
    private static final long serialVersionUID = 1L;

    public WSApplicationException(String message) {
        super(message);
    }

    public WSApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
