package cz.talretro.service;

import java.util.ArrayList;
import java.util.List;

/**
 * Vice chyb validace najednou, aby se uzivatel dozvedel o vsech chybnych parametrech v jedne
 * odpovedi. Zprava je seznam zprav jednotlivych chyb, kazda na samostatnem radku.
 */
public class WSMultiValidationException extends WSBusinessException {

    private static final long serialVersionUID = 1L;

    private final List<WSValidationException> exceptions = new ArrayList<>();

    public WSMultiValidationException() {
        // No message is stored here, because getMessage builds it from the collected exceptions.
        super((String) null);
    }

    public void addException(WSValidationException exception) {
        exceptions.add(exception);
    }

    public List<WSValidationException> getExceptions() {
        // This is the live list, so adding through it also changes the message.
        return exceptions;
    }

    @Override
    public String getMessage() {
        // No exceptions give an empty string, not null. The newline goes only between messages,
        // with none at the end.
        StringBuilder sb = new StringBuilder();
        for (WSValidationException ex : exceptions) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(ex.getMessage());
        }
        return sb.toString();
    }
}
