/*
 * Reports how the electronic-invoicing gateway sees the bound invoice, producing at most one row.
 * It reads the first stored connection record for the company UUID, then asks the gateway for the
 * sent document keyed by the invoice id as text. Gateway "not found" answers yield an empty list;
 * any other gateway failure becomes a WSDaoException.
 */
package cz.talretro.service.dok.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import cz.talretro.api.einvoicing.EInvoicingGateway;
import cz.talretro.api.einvoicing.EInvoicingGatewayException;
import cz.talretro.api.einvoicing.EInvoicingSentDocument;
import cz.talretro.dao.WSDaoException;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.dok.EFakturaStav;
import cz.talretro.vo.w.EInvoicing;

/**
 * Stav elektronicke faktury u brany elektronicke fakturace: jeden radek pro fakturu, ke ktere je
 * business logika vazana; faktura, kterou brana nezna (neodeslana), nema zadny. Dokument se u
 * brany oznacuje id faktury.
 */
public class EFakturaStavBLImpl extends AbstractKOdpoctuBLImpl<EFakturaStav> {

    public EFakturaStavBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    @Override
    protected List<EFakturaStav> radky() throws WSDaoException {
        List<EFakturaStav> rows = new ArrayList<>();
        // The gateway comes from the main container and may be absent. Only the first connection
        // record is used, so one stored connection is assumed.
        EInvoicingGateway gateway = FlexiContainer.getMainComponent(EInvoicingGateway.class);
        EInvoicing pripojeni = session().createQuery("from " + EInvoicing.class.getName(), EInvoicing.class)
                .setMaxResults(1).uniqueResult();
        // A missing invoice, gateway or connection gives an empty result rather than an error.
        if (getDoklad() == null || gateway == null || pripojeni == null) {
            return rows;
        }
        try {
            EInvoicingSentDocument d = gateway.sentDocument(pripojeni.getCompanyUuid(), String.valueOf(getDoklad().getId()));
            // Gateway errors are flattened into one text, one "code: description" line per error,
            // or null when the document carries no error list.
            String chyby = d.getErrors() == null ? null : d.getErrors().stream()
                    .map(e -> e.getCode() + ": " + e.getDescription()).collect(Collectors.joining("\n"));
            // A null status gives a null fix strategy and false for both the delivered and
            // tax-reported flags.
            rows.add(new EFakturaStav(getDoklad().getId(),
                    d.getStatus() == null || d.getStatus().getFixStrategy() == null ? null : d.getStatus().getFixStrategy().name(),
                    d.getStatus() != null && d.getStatus().isDelivered(), d.getStatus() != null && d.getStatus().isTaxReported(),
                    d.getSentAt(), d.getDeliveredAt(), chyby));
        } catch (EInvoicingGatewayException e) {
            // Both not-found reasons mean the invoice was never sent, so the empty list stands;
            // other reasons propagate as a DAO failure.
            if (e.getReason() != EInvoicingGatewayException.Reason.DOCUMENT_NOT_FOUND
                    && e.getReason() != EInvoicingGatewayException.Reason.NOT_FOUND) {
                throw new WSDaoException(e.getMessage(), e);
            }
        }
        return rows;
    }
}
