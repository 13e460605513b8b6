package cz.talretro.service;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Skupiny pripravenych (rychlych) filtru evidence
 * ({@link WSValueObjectBL#createPreparedFilters()}).
 */
public class WSFilterGroups {

    private final List<WSFilterGroup<?>> groups;

    /**
     * @param groups skupiny v poradi, v jakem se nabizeji
     */
    public WSFilterGroups(WSFilterGroup<?>... groups) {
        // The array is copied, but getAll returns this live list, so callers can add or remove
        // groups.
        this.groups = new ArrayList<>(Arrays.asList(groups));
    }

    /**
     * @return vsechny skupiny
     */
    public List<WSFilterGroup<?>> getAll() {
        return groups;
    }

    /**
     * @return filtry vybranych polozek vsech skupin spojene pres AND; {@code null}, kdyz zadna
     *         vybrana polozka nic neomezuje
     */
    public WSFilter generateFilter() {
        List<WSFilter> filters = new ArrayList<>();
        for (WSFilterGroup<?> group : groups) {
            WSFilterObject selected = group.getSelectedItem();
            if (selected != null) {
                // A selected item with a null filter adds null here. andSkipNulls must drop it to
                // keep the null-when-unrestricted contract.
                filters.add(selected.getFilter());
            }
        }
        return WSFilters.andSkipNulls(filters.toArray(new WSFilter[0]));
    }
}
