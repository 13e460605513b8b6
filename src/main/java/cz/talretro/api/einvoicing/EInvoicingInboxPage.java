package cz.talretro.api.einvoicing;

import java.util.List;

/**
 * Stranka prijatych dokladu: doklady, cislo a velikost stranky, pocet dokladu cekajicich na
 * prevzeti, zda nasleduje dalsi stranka a zda byl poskytovatel nedostupny (pak mohou chybet
 * doklady, ktere k nemu mezitim dorazily).
 */
public class EInvoicingInboxPage {

    private final List<EInvoicingInboxDocument> documents;
    private final int page;
    private final int limit;
    private final int totalPending;
    /**
     * Use hasMore, not the page size, to decide whether to fetch page + 1. totalPending can be
     * larger than documents.size(): for example, 3 documents on a page with limit 3 and 10
     * pending.
     */
    private final boolean hasMore;
    /**
     * When true, an empty page does not mean that nothing is pending.
     */
    private final boolean providerUnavailable;

    public EInvoicingInboxPage(List<EInvoicingInboxDocument> documents, int page, int limit, int totalPending,
                               boolean hasMore, boolean providerUnavailable) {
        this.documents = documents;
        this.page = page;
        this.limit = limit;
        this.totalPending = totalPending;
        this.hasMore = hasMore;
        this.providerUnavailable = providerUnavailable;
    }

    public List<EInvoicingInboxDocument> getDocuments() {
        return documents;
    }

    public int getPage() {
        return page;
    }

    public int getLimit() {
        return limit;
    }

    public int getTotalPending() {
        return totalPending;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public boolean isProviderUnavailable() {
        return providerUnavailable;
    }
}
