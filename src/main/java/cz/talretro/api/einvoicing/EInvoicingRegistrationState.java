package cz.talretro.api.einvoicing;

/**
 * Stav registrace firmy u brany e-fakturace; brana ho posila jmenem konstanty.
 */
public enum EInvoicingRegistrationState {
    /** Registrace ceka na dokonceni u poskytovatele. */
    PENDING,
    /** Firma je registrovana a muze posilat a prijimat doklady. */
    REGISTERED,
    /** Poskytovatel registraci odmitl. */
    REJECTED
}
