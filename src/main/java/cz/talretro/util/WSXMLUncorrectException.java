package cz.talretro.util;

/**
 * Vstupni XML neni spravne (nelze jej precist nebo neodpovida schematu).
 */
public class WSXMLUncorrectException extends Exception {

    private static final long serialVersionUID = 1L;

    public WSXMLUncorrectException(String message) {
        super(message);
    }

    /**
     * Keeps the parser exception as the cause, so its details stay in the stack trace.
     */
    public WSXMLUncorrectException(String message, Throwable cause) {
        super(message, cause);
    }
}
