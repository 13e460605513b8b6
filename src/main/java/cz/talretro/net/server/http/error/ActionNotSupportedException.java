/*
 * A fixed 400 error with no arguments, for an evidence that does not support the requested action.
 */
package cz.talretro.net.server.http.error;

/**
 * Evidence pozadovanou akci nepodporuje (HTTP 400).
 */
public class ActionNotSupportedException extends HttpErrorException {

    private static final long serialVersionUID = 1L;

    public ActionNotSupportedException() {
        super(400, "Akce není pro tuto evidenci podporována.");
    }
}
