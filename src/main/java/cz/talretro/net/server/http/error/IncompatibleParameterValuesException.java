/*
 * A 400 error built from several parameter names; names a and b appear in the message as 'a', 'b'.
 */
package cz.talretro.net.server.http.error;

/**
 * Parametry pozadavku nelze pouzit spolecne (HTTP 400).
 */
public class IncompatibleParameterValuesException extends HttpErrorException {

    private static final long serialVersionUID = 1L;

    public IncompatibleParameterValuesException(String[] parameterNames) {
        super(400, "Parametry '" + String.join("', '", parameterNames) + "' nelze použít současně.");
    }
}
