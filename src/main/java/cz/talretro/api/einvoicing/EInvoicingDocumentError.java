/*
 * Carries one error that the e-invoicing gateway reported for a sent document, with an optional
 * list of detailed reasons; EInvoicingSentDocument keeps a list of these. All values are set once
 * in the constructor and only read afterwards.
 */
package cz.talretro.api.einvoicing;

import java.util.List;

/**
 * Chyba odeslaneho dokladu, jak ji hlasi brana: druh, kod, popis, identifikator u poskytovatele
 * a jednotlive duvody. Kazda hodnota muze byt {@code null}.
 */
public class EInvoicingDocumentError {

    private final String kind;
    private final String code;
    private final String description;
    private final String providerCorrelationId;
    /**
     * Stored as the list passed in, not a copy, so a caller that changes that list later also
     * changes what getReasons returns; it may be null.
     */
    private final List<Reason> reasons;

    public EInvoicingDocumentError(String kind, String code, String description, String providerCorrelationId,
                                   List<Reason> reasons) {
        this.kind = kind;
        this.code = code;
        this.description = description;
        this.providerCorrelationId = providerCorrelationId;
        this.reasons = reasons;
    }

    public String getKind() {
        return kind;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getProviderCorrelationId() {
        return providerCorrelationId;
    }

    public List<Reason> getReasons() {
        return reasons;
    }

    /**
     * Jeden duvod chyby: misto v dokladu, zprava a kod.
     */
    public static class Reason {

        /**
         * Points at the place in the document the reason concerns; its format is whatever the
         * gateway sends.
         */
        private final String path;
        private final String message;
        private final String code;

        public Reason(String path, String message, String code) {
            this.path = path;
            this.message = message;
            this.code = code;
        }

        public String getPath() {
            return path;
        }

        public String getMessage() {
            return message;
        }

        public String getCode() {
            return code;
        }
    }
}
