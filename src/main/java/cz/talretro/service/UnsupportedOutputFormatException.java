package cz.talretro.service;

/**
 * Pozadovany vystupni format nelze pro danou evidenci nebo data vytvorit.
 */
public class UnsupportedOutputFormatException extends WSBusinessException {

    private static final long serialVersionUID = 1L;

    public UnsupportedOutputFormatException(String message) {
        super(message);
    }

    /**
     * @return HTTP status, kterym REST vrstva odpovi (406 Not Acceptable)
     */
    public int getStatus() {
        // 406 rather than 400: the request itself is valid, but the requested output format cannot
        // be produced.
        return 406;
    }
}
