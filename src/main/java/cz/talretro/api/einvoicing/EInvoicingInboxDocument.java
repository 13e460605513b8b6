package cz.talretro.api.einvoicing;

/**
 * Prijaty doklad: reference v prijate poste a obsah ({@code null}, kdyz nebyl vyzadan).
 */
public class EInvoicingInboxDocument {

    private final String inboxRef;
    private final String payload;

    public EInvoicingInboxDocument(String inboxRef, String payload) {
        this.inboxRef = inboxRef;
        this.payload = payload;
    }

    public String getInboxRef() {
        return inboxRef;
    }

    /**
     * Null when not requested. The content can then be fetched separately by inboxRef.
     */
    public String getPayload() {
        return payload;
    }
}
