package cz.talretro.api.einvoicing;

/**
 * Co udelat s odeslanym dokladem, ktery brana nebo prijemce nevzali; brana ji posila jmenem
 * konstanty, bez ni neni co opravovat.
 */
public enum EInvoicingFixStrategy {
    /** Doklad opravit a odeslat znovu. */
    FIX_AND_RESEND,
    /** Doklad uz byl dorucen, oprava se posila jako opravny doklad. */
    ISSUE_CORRECTION,
    /** Chybu nelze opravit v dokladu, je treba kontaktovat podporu. */
    CONTACT_SUPPORT
}
