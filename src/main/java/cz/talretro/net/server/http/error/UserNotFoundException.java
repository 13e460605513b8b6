/*
 * A 404 error for an unknown username, which is quoted in the message.
 */
package cz.talretro.net.server.http.error;

/**
 * Uzivatel daneho jmena neexistuje (HTTP 404).
 */
public class UserNotFoundException extends HttpErrorException {

    private static final long serialVersionUID = 1L;

    public UserNotFoundException(String username) {
        super(404, "Uživatel '" + username + "' nebyl nalezen.");
    }
}
