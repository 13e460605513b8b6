/*
 * Describes one document as the e-invoicing gateway tracks it, returned by sentDocument and inside
 * EInvoicingSendResult. It pairs the current status with a timestamp per step, from submission
 * through sending and delivery to the tax report, and the errors reported so far; all values are
 * fixed at construction.
 */
package cz.talretro.api.einvoicing;

import java.time.Instant;
import java.util.List;

/**
 * Odeslany doklad u brany: reference, stav, casy jednotlivych kroku ({@code null} dokud nenastaly)
 * a hlasene chyby.
 */
public class EInvoicingSentDocument {

    private final String documentRef;
    private final EInvoicingDocumentStatus status;
    /**
     * Each of the four times stays null until its step has happened, so a document submitted but
     * not yet sent has submittedAt set and the other three null.
     */
    private final Instant submittedAt;
    private final Instant sentAt;
    private final Instant deliveredAt;
    private final Instant taxReportedAt;
    private final List<EInvoicingDocumentError> errors;

    public EInvoicingSentDocument(String documentRef, EInvoicingDocumentStatus status, Instant submittedAt,
                                  Instant sentAt, Instant deliveredAt, Instant taxReportedAt,
                                  List<EInvoicingDocumentError> errors) {
        this.documentRef = documentRef;
        this.status = status;
        this.submittedAt = submittedAt;
        this.sentAt = sentAt;
        this.deliveredAt = deliveredAt;
        this.taxReportedAt = taxReportedAt;
        this.errors = errors;
    }

    public String getDocumentRef() {
        return documentRef;
    }

    public EInvoicingDocumentStatus getStatus() {
        return status;
    }

    public Instant getSubmittedAt() {
        return submittedAt;
    }

    public Instant getSentAt() {
        return sentAt;
    }

    public Instant getDeliveredAt() {
        return deliveredAt;
    }

    public Instant getTaxReportedAt() {
        return taxReportedAt;
    }

    public List<EInvoicingDocumentError> getErrors() {
        return errors;
    }
}
