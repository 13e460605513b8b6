package cz.talretro.service;

import cz.talretro.dao.query.WSFilters.WSFilter;

/**
 * Polozka skupiny pripravenych (rychlych) filtru evidence: jmeno, kterym ji vybira klient, a
 * filtr, ktery pri vyberu omezi zaznamy.
 */
public class WSFilterObject {

    private final String name;
    private final WSFilter filter;

    /**
     * @param name jmeno polozky ve skupine
     * @param filter filtr zaznamu; {@code null} = polozka nic neomezuje
     */
    public WSFilterObject(String name, WSFilter filter) {
        this.name = name;
        // null is allowed. WSFilterGroups.generateFilter passes it on along with the other
        // selected filters.
        this.filter = filter;
    }

    public String getName() {
        return name;
    }

    public WSFilter getFilter() {
        return filter;
    }

    @Override
    public String toString() {
        return name;
    }
}
