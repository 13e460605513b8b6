package cz.talretro.net.server.services.authn;

/**
 * Prihlaseni API tokenem bylo odmitnuto; nese HTTP status odpovedi (401 neplatny token, 403
 * token bez pristupu) a klic zpravy.
 */
public class ApiTokenAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * This is the HTTP status to answer with (401 or 403). The exception message holds a message
     * key.
     */
    private final int status;

    public ApiTokenAuthException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
