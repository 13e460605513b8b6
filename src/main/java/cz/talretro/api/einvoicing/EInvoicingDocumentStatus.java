package cz.talretro.api.einvoicing;

/**
 * Stav odeslaneho dokladu: co s nim udelat a zda uz byl dorucen a nahlasen financni sprave.
 */
public class EInvoicingDocumentStatus {

    private final EInvoicingFixStrategy fixStrategy;
    /**
     * Primitives, so they are never null. false means this status does not show the step as done.
     */
    private final boolean delivered;
    private final boolean taxReported;

    /**
     * @param fixStrategy co s dokladem udelat, {@code null} kdyz neni co opravovat
     */
    public EInvoicingDocumentStatus(EInvoicingFixStrategy fixStrategy, boolean delivered, boolean taxReported) {
        this.fixStrategy = fixStrategy;
        this.delivered = delivered;
        this.taxReported = taxReported;
    }

    public EInvoicingFixStrategy getFixStrategy() {
        return fixStrategy;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public boolean isTaxReported() {
        return taxReported;
    }
}
