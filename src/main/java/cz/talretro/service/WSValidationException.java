package cz.talretro.service;

/**
 * Neplatna hodnota jedne vlastnosti nebo parametru.
 */
public class WSValidationException extends WSBusinessException {

    private static final long serialVersionUID = 1L;

    private final String propertyName;

    /**
     * @param propertyName vlastnost nebo parametr, jehoz hodnota neprosla kontrolou
     * @param message      zprava pro uzivatele
     */
    public WSValidationException(String propertyName, String message) {
        super(message);
        // The property is kept apart from the message, so each exception gathered by
        // WSMultiValidationException still names its own field.
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
