/*
 * A 400 error for one absent required parameter, whose name is quoted in the fixed message.
 */
package cz.talretro.net.server.http.error;

/**
 * Chybi povinny parametr pozadavku (HTTP 400).
 */
public class MissingParameterException extends HttpErrorException {

    private static final long serialVersionUID = 1L;

    public MissingParameterException(String parameterName) {
        super(400, "Chybí povinný parametr '" + parameterName + "'.");
    }
}
