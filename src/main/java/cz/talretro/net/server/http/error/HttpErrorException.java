package cz.talretro.net.server.http.error;

/**
 * Chyba pozadavku, na kterou REST vrstva odpovi danym HTTP statusem a zpravou.
 */
public abstract class HttpErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The HTTP status of the response, e.g. 400 or 404. Each subclass fixes it.
     */
    private final int status;

    protected HttpErrorException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
