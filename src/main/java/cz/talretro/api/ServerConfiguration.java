package cz.talretro.api;

/**
 * Nastaveni serveru nactene z jeho konfiguracniho souboru.
 */
public class ServerConfiguration {

    /**
     * Values are stored as given. An empty gateway address stands for the default gateway.
     */
    private final String eInvoicingGatewayUrl;
    private final String integrationAuthTokenPart;
    /**
     * Used for the server's own mail, not for mail sent by companies.
     */
    private final SmtpConf smtpConf;

    /**
     * @param eInvoicingGatewayUrl     adresa brany e-fakturace; prazdna = vychozi brana
     * @param integrationAuthTokenPart cast autorizacniho tokenu, kterou server predava integracim
     *                                 a doplnkum
     * @param smtpConf                 SMTP server pro e-maily samotneho serveru (mimo firmy)
     */
    public ServerConfiguration(final String eInvoicingGatewayUrl, final String integrationAuthTokenPart,
            final SmtpConf smtpConf) {
        this.eInvoicingGatewayUrl = eInvoicingGatewayUrl;
        this.integrationAuthTokenPart = integrationAuthTokenPart;
        this.smtpConf = smtpConf;
    }

    /**
     * Check for empty as well as for null: empty selects the default gateway.
     */
    public String getEInvoicingGatewayUrl() {
        return eInvoicingGatewayUrl;
    }

    public String getIntegrationAuthTokenPart() {
        return integrationAuthTokenPart;
    }

    public SmtpConf getSmtpConf() {
        return smtpConf;
    }
}
