package cz.talretro.service;

/**
 * Chyba zpusobena zadanim uzivatele (napr. prilis velky limit nebo zakazana transformace); zprava mu rika, co zmenit.
 */
public class WSUserErrorException extends WSBusinessException {

    private static final long serialVersionUID = 1L;

    /**
     * The message should tell the user which input to change.
     */
    public WSUserErrorException(String message) {
        super(message);
    }
}
