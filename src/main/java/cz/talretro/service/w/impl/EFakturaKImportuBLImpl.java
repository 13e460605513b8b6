/*
 * Lists the e-invoicing inbox as pages of rows read live from the gateway component, using the
 * company id of the first stored EInvoicing connection. Each readPage call records provider
 * availability and the pending total in instance fields, which isProviderUnavailable and
 * readRowCount read back afterwards.
 */
package cz.talretro.service.w.impl;

import java.util.ArrayList;
import java.util.List;

import cz.talretro.api.einvoicing.EInvoicingGateway;
import cz.talretro.api.einvoicing.EInvoicingGatewayException;
import cz.talretro.api.einvoicing.EInvoicingInboxDocument;
import cz.talretro.api.einvoicing.EInvoicingInboxPage;
import cz.talretro.dao.WSDaoException;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.w.EFakturaKImportu;
import cz.talretro.vo.w.EInvoicing;

/**
 * Prijate elektronicke faktury, ktere cekaji ve schrance brany elektronicke fakturace na import.
 * Cte se po strankach primo z brany; brana, ktera neni nastavena nebo neodpovida, se hlasi
 * priznakem {@link #isProviderUnavailable()}.
 */
public class EFakturaKImportuBLImpl extends UctoBLImpl<EFakturaKImportu> {

    private boolean providerUnavailable;
    /**
     * Pending total from the last gateway answer; it keeps its previous value when a read returns
     * early.
     */
    private int celkem;

    public EFakturaKImportuBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return posledni cteni brana neobslouzila
     */
    public boolean isProviderUnavailable() {
        return providerUnavailable;
    }

    /**
     * Stranka schranky; {@code from} se zaokrouhli dolu na zacatek stranky velikosti {@code count}.
     */
    @Override
    public List<EFakturaKImportu> readPage(int from, int count) throws WSDaoException {
        List<EFakturaKImportu> rows = new ArrayList<>();
        EInvoicingGateway gateway = FlexiContainer.getMainComponent(EInvoicingGateway.class);
        EInvoicing pripojeni = session().createQuery("from " + EInvoicing.class.getName(), EInvoicing.class)
                .setMaxResults(1).uniqueResult();
        providerUnavailable = gateway == null;
        // With no connection or a non-positive count, an empty page is returned; count must be
        // positive for the division below.
        if (gateway == null || pripojeni == null || count <= 0) {
            return rows;
        }
        try {
            // The page index is from / count: from 25 and count 10 ask for page 2.
            EInvoicingInboxPage page = gateway.listInbox(pripojeni.getCompanyUuid(), false, from / count, count);
            providerUnavailable = page.isProviderUnavailable();
            celkem = page.getTotalPending();
            // Row ids are positions, not gateway ids: page 2 of size 10 numbers its rows 21, 22
            // and so on.
            int id = (from / count) * count;
            for (EInvoicingInboxDocument doc : page.getDocuments()) {
                rows.add(new EFakturaKImportu(++id, doc.getInboxRef()));
            }
        } catch (EInvoicingGatewayException e) {
            // Only unavailability is tolerated and flagged; other gateway errors fail the read.
            if (e.getReason() != EInvoicingGatewayException.Reason.UNAVAILABLE) {
                throw new WSDaoException(e.getMessage(), e);
            }
            providerUnavailable = true;
        }
        return rows;
    }

    @Override
    public int readRowCount() throws WSDaoException {
        // Reads a one-row page only to refresh celkem.
        readPage(0, 1);
        return celkem;
    }
}
