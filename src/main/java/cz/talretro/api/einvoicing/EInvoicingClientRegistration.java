/*
 * Collects the data that EInvoicingGateway.registerClient sends to register a company, built step
 * by step with chained setters, e.g. new
 * EInvoicingClientRegistration().setClientRef(ref).setAutomatic(true).setCompany(company), and
 * then handed to the gateway whole. No setter checks its value, so any field left unset stays null
 * (false for automatic) and goes to the gateway that way.
 */
package cz.talretro.api.einvoicing;

/**
 * Pozadavek na registraci firmy u brany e-fakturace: reference klienta, Peppol identifikator,
 * zpusob registrace (automaticka, nebo rucni s pristupovymi udaji u poskytovatele) a udaje firmy.
 * Settery vraceji tento objekt, aby sly retezit.
 */
public class EInvoicingClientRegistration {

    private String clientRef;
    private String peppolIdScheme;
    private String peppolIdValue;
    /**
     * Defaults to false, so a registration built without setAutomatic is the manual kind, which
     * uses providerClientId and providerSecret.
     */
    private boolean automatic;
    private String providerClientId;
    private String providerSecret;
    private EInvoicingCompany company;

    public String getClientRef() {
        return clientRef;
    }

    public EInvoicingClientRegistration setClientRef(String clientRef) {
        this.clientRef = clientRef;
        return this;
    }

    public String getPeppolIdScheme() {
        return peppolIdScheme;
    }

    public EInvoicingClientRegistration setPeppolIdScheme(String peppolIdScheme) {
        this.peppolIdScheme = peppolIdScheme;
        return this;
    }

    public String getPeppolIdValue() {
        return peppolIdValue;
    }

    public EInvoicingClientRegistration setPeppolIdValue(String peppolIdValue) {
        this.peppolIdValue = peppolIdValue;
        return this;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public EInvoicingClientRegistration setAutomatic(boolean automatic) {
        this.automatic = automatic;
        return this;
    }

    public String getProviderClientId() {
        return providerClientId;
    }

    public EInvoicingClientRegistration setProviderClientId(String providerClientId) {
        this.providerClientId = providerClientId;
        return this;
    }

    public String getProviderSecret() {
        return providerSecret;
    }

    public EInvoicingClientRegistration setProviderSecret(String providerSecret) {
        this.providerSecret = providerSecret;
        return this;
    }

    public EInvoicingCompany getCompany() {
        return company;
    }

    /**
     * Keeps the reference, so changes made to the company object afterwards are still seen when
     * the registration is sent.
     */
    public EInvoicingClientRegistration setCompany(EInvoicingCompany company) {
        this.company = company;
        return this;
    }
}
