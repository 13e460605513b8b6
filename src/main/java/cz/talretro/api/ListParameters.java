package cz.talretro.api;

import java.io.InputStream;
import java.util.Map;

/**
 * Parameters of a listing: filter, full-text query, named filter, quick filters, ordering and the
 * ids chosen in advance. A value that the request does not give stays null (or false).
 */
public class ListParameters {

    /** How much of each record is written. */
    public enum Info {
        /** Only the identifiers. */
        id,
        /** The properties of a list row. */
        summary,
        /** All properties of the detail. */
        full,
        /** The properties the request lists itself (see {@link CustomDetail}). */
        custom,
        /** Everything, also what the user may not read. */
        all
    }

    /** Special modes of a listing or detail. */
    public enum InfoMode {
        /** The record is the preview of an import that is not saved. */
        dry_run,
        /** Whisperer: a short listing for a typed text. */
        suggest
    }

    /** Additional information written with the records. */
    public enum AddonInfo {
        /** All relations. */
        all,
        /** The items of a document. */
        items
    }

    /** One ordering key: a property (or "fk.property") and its direction. */
    public static class Order {

        /** Direction of an ordering key. */
        public enum OrderType {
            ascending,
            descending
        }

        /**
         * Not final, because the helpers rewrite it to the internal name after the request is
         * read.
         */
        private String propertyName;
        /**
         * Final; the direction is fixed when the key is made.
         */
        private final OrderType orderType;

        public Order(String propertyName, OrderType orderType) {
            this.propertyName = propertyName;
            this.orderType = orderType;
        }

        public String getPropertyName() {
            return propertyName;
        }

        /** The helpers put back the internal name that the requested name translates to. */
        public void setPropertyName(String propertyName) {
            this.propertyName = propertyName;
        }

        public OrderType getOrderType() {
            return orderType;
        }
    }

    private String filterRules;
    private String fullTextQuery;
    private String namedFilter;
    /**
     * Maps a group name to one chosen item, so each group can hold only one item.
     */
    private Map<String, String> quickFilter;
    /**
     * Keys are applied in array order, so the first key sorts first; null means no keys were asked
     * for.
     */
    private Order[] order;
    /**
     * Separate from order being null: null means no keys were given, while noOrder asks for no
     * ordering at all.
     */
    private boolean noOrder;
    private InputStream preselectedIdsXml;
    /**
     * Boxed Boolean with three states: true, false, or null for the code list's own setting.
     */
    private Boolean filtrovatPlatnost;

    /** Filter expression of the request, e.g. "kod begins 'A'". */
    public String getFilterRules() {
        return filterRules;
    }

    public void setFilterRules(String filterRules) {
        this.filterRules = filterRules;
    }

    /** Text searched in all searchable properties (also the whisperer text). */
    public String getFullTextQuery() {
        return fullTextQuery;
    }

    public void setFullTextQuery(String fullTextQuery) {
        this.fullTextQuery = fullTextQuery;
    }

    /** Code of a predefined filter of the evidence. */
    public String getNamedFilter() {
        return namedFilter;
    }

    public void setNamedFilter(String namedFilter) {
        this.namedFilter = namedFilter;
    }

    /** Chosen items of the filter groups, by group name. */
    public Map<String, String> getQuickFilter() {
        return quickFilter;
    }

    public void setQuickFilter(Map<String, String> quickFilter) {
        this.quickFilter = quickFilter;
    }

    /** Ordering keys in their order; null when the request gives none. */
    public Order[] getOrder() {
        return order;
    }

    public void setOrder(Order[] order) {
        this.order = order;
    }

    /** True when the rows are to be read without any ordering. */
    public boolean isNoOrder() {
        return noOrder;
    }

    public void setNoOrder(boolean noOrder) {
        this.noOrder = noOrder;
    }

    /** XML list of the ids to read instead of a filter; null when the request gives none. */
    public InputStream getPreselectedIdsXml() {
        return preselectedIdsXml;
    }

    public void setPreselectedIdsXml(InputStream preselectedIdsXml) {
        this.preselectedIdsXml = preselectedIdsXml;
    }

    /** Whether a code list shows only the records valid today; null keeps the code list's own setting. */
    public Boolean getFiltrovatPlatnost() {
        return filtrovatPlatnost;
    }

    public void setFiltrovatPlatnost(Boolean filtrovatPlatnost) {
        this.filtrovatPlatnost = filtrovatPlatnost;
    }
}
