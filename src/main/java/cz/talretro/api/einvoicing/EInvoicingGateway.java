package cz.talretro.api.einvoicing;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;

/**
 * Brana e-fakturace: registrace firem (klientu), odesilani dokladu a jejich stavy, prijate doklady.
 * Firmu u brany urcuje jeji UUID.
 */
public interface EInvoicingGateway {

    /**
     * Zaregistruje firmu u brany.
     *
     * @return stav registrace, jak ho brana oznamila
     */
    EInvoicingRegistrationState registerClient(EInvoicingClientRegistration registration)
            throws EInvoicingGatewayException;

    /**
     * Odesle doklad ve formatu UBL.
     *
     * @param documentRef reference dokladu, pod kterou se na nej lze pozdeji ptat
     */
    EInvoicingSendResult sendDocument(String companyUuid, String documentRef, String ublDocument)
            throws EInvoicingGatewayException;

    /**
     * Stavy odeslanych dokladu, ktere se zmenily od dane chvile.
     *
     * @param changedSince od kdy, {@code null} pro vsechny
     * @return stav podle reference dokladu, v poradi, jak je brana hlasila
     */
    Map<String, EInvoicingDocumentStatus> sentDocumentStatuses(String companyUuid, Instant changedSince)
            throws EInvoicingGatewayException;

    /** Jeden odeslany doklad podle reference. */
    EInvoicingSentDocument sentDocument(String companyUuid, String documentRef) throws EInvoicingGatewayException;

    /** Reference teto instance serveru u brany. */
    String instanceRef() throws EInvoicingGatewayException;

    /** Registrovany klient, prazdne kdyz ho brana nezna. */
    Optional<EInvoicingClient> findClient(String companyUuid) throws EInvoicingGatewayException;

    /** Obsah prijateho dokladu. */
    String downloadInboxDocument(String companyUuid, String inboxRef) throws EInvoicingGatewayException;

    /** Potvrdi prevzeti prijateho dokladu. */
    void acknowledgeInboxDocument(String companyUuid, String inboxRef) throws EInvoicingGatewayException;

    /**
     * Stranka prijatych dokladu.
     *
     * @param withPayload zda vratit i obsah dokladu
     * @param page        cislo stranky od 1
     * @param limit       pocet dokladu na stranku
     */
    EInvoicingInboxPage listInbox(String companyUuid, boolean withPayload, int page, int limit)
            throws EInvoicingGatewayException;
}
