/*
 * Holds a company's identification, address and contact details for the e-invoicing gateway; the
 * same type goes out inside EInvoicingClientRegistration and comes back inside EInvoicingClient.
 * Values are filled by chained setters, e.g. new
 * EInvoicingCompany().setName(name).setCountry(country), and every field the caller skips stays
 * null. No setter checks or normalizes its input.
 */
package cz.talretro.api.einvoicing;

/**
 * Udaje firmy pro branu e-fakturace: nazev, ICO, DIC, danove cislo, zeme, adresa a kontakt.
 * Settery vraceji tento objekt, aby sly retezit.
 */
public class EInvoicingCompany {

    private String name;
    /**
     * Kept as plain text, like vatId and taxId, so the value is passed on exactly as entered.
     */
    private String companyId;
    private String vatId;
    private String taxId;
    private String country;
    /**
     * A single free-text field; the address is not split into street, city or postal code here.
     */
    private String address;
    /**
     * The three contact fields are independent, so any of them may be set without the others.
     */
    private String contactPerson;
    private String contactPhone;
    private String contactEmail;

    public String getName() {
        return name;
    }

    public EInvoicingCompany setName(String name) {
        this.name = name;
        return this;
    }

    public String getCompanyId() {
        return companyId;
    }

    public EInvoicingCompany setCompanyId(String companyId) {
        this.companyId = companyId;
        return this;
    }

    public String getVatId() {
        return vatId;
    }

    public EInvoicingCompany setVatId(String vatId) {
        this.vatId = vatId;
        return this;
    }

    public String getTaxId() {
        return taxId;
    }

    public EInvoicingCompany setTaxId(String taxId) {
        this.taxId = taxId;
        return this;
    }

    public String getCountry() {
        return country;
    }

    public EInvoicingCompany setCountry(String country) {
        this.country = country;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public EInvoicingCompany setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public EInvoicingCompany setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
        return this;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public EInvoicingCompany setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
        return this;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public EInvoicingCompany setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
        return this;
    }
}
