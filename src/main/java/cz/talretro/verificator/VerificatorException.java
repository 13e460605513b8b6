package cz.talretro.verificator;

/**
 * Licenci nebo podpis nelze overit.
 */
public class VerificatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public VerificatorException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause for diagnosis.
     */
    public VerificatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
