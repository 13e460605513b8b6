/*
 * Builds a 400 error for a parameter value outside the allowed ones. The array and collection
 * constructors both delegate to the stream constructor, which lists the allowed values.
 */
package cz.talretro.net.server.http.error;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Hodnota parametru pozadavku neni mezi povolenymi hodnotami (HTTP 400).
 */
public class UnsupportedParameterValueException extends HttpErrorException {

    private static final long serialVersionUID = 1L;

    public UnsupportedParameterValueException(String parameterName, Object[] possibleValues) {
        this(parameterName, Arrays.stream(possibleValues));
    }

    public UnsupportedParameterValueException(String parameterName, Collection<?> possibleValues) {
        this(parameterName, possibleValues.stream());
    }

    /**
     * Each value becomes text through String.valueOf, so a null entry shows as null; values 1 and
     * 2 give the list "1, 2".
     */
    public UnsupportedParameterValueException(String parameterName, Stream<?> possibleValues) {
        super(400, "Nepodporovaná hodnota parametru '" + parameterName + "'. Povolené hodnoty: "
                + possibleValues.map(String::valueOf).collect(Collectors.joining(", ")) + ".");
    }

    /**
     * @param message zprava, ktera rika, jakou hodnotu parametr musi mit
     */
    public UnsupportedParameterValueException(String parameterName, String message) {
        // Appends the caller's own explanation instead of a list of values.
        super(400, "Nepodporovaná hodnota parametru '" + parameterName + "': " + message);
    }
}
