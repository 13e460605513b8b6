package cz.talretro.dao;

/**
 * Nekontrolovana chyba databaze, pro mista, ktera nesmi hlasit kontrolovanou vyjimku.
 */
public class WSDaoRTException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it can leave lambdas and Hibernate callbacks without being declared.
     */
    public WSDaoRTException(String message, Throwable cause) {
        super(message, cause);
    }
}
