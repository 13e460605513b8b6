package cz.talretro.net.server.http.error;

/**
 * Hodnota parametru pozadavku nema zadny z povolenych formatu (HTTP 400).
 */
public class IllegalParameterFormatException extends HttpErrorException {

    private static final long serialVersionUID = 1L;

    /**
     * @param formats povolene formaty, napr. {@code "yyyy-MM-dd"}
     */
    public IllegalParameterFormatException(String parameterName, String[] formats) {
        // Formats {"yyyy-MM-dd", "dd.MM.yyyy"} give "Povolené formáty: yyyy-MM-dd, dd.MM.yyyy."
        super(400, "Parametr '" + parameterName + "' má chybný formát. Povolené formáty: "
                + String.join(", ", formats) + ".");
    }
}
