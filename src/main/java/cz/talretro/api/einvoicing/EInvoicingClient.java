/*
 * Holds a read-only snapshot of one company's registration at the e-invoicing gateway, as returned
 * by findClient. Every value is fixed in the constructor and only read back through getters, so a
 * changed registration needs a new object.
 */
package cz.talretro.api.einvoicing;

/**
 * Firma registrovana u brany e-fakturace: jeji Peppol identifikator, id u poskytovatele, stav
 * registrace a udaje firmy ({@code null}, kdyz je brana neposlala).
 */
public class EInvoicingClient {

    private final String peppolIdScheme;
    private final String peppolIdValue;
    private final String providerClientId;
    private final EInvoicingRegistrationState registrationState;
    /**
     * Uses the same EInvoicingCompany type that EInvoicingClientRegistration sends, so values read
     * here can be fed into a new registration.
     */
    private final EInvoicingCompany company;

    public EInvoicingClient(String peppolIdScheme, String peppolIdValue, String providerClientId,
                            EInvoicingRegistrationState registrationState, EInvoicingCompany company) {
        this.peppolIdScheme = peppolIdScheme;
        this.peppolIdValue = peppolIdValue;
        this.providerClientId = providerClientId;
        this.registrationState = registrationState;
        this.company = company;
    }

    public String getPeppolIdScheme() {
        return peppolIdScheme;
    }

    public String getPeppolIdValue() {
        return peppolIdValue;
    }

    public String getProviderClientId() {
        return providerClientId;
    }

    public EInvoicingRegistrationState getRegistrationState() {
        return registrationState;
    }

    public EInvoicingCompany getCompany() {
        return company;
    }
}
