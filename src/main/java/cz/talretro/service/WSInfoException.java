package cz.talretro.service;

/**
 * Informace pro uzivatele, ktera prerusi operaci (napr. ze nejsou zadne zaznamy ke zpracovani).
 */
public class WSInfoException extends WSBusinessException {

    private static final long serialVersionUID = 1L;

    /**
     * The message is the information shown to the user, and throwing it ends the running
     * operation.
     */
    public WSInfoException(String message) {
        super(message);
    }
}
