package cz.talretro.api;

import java.util.Map;

/** One group of the sums of an evidence (for a grouped sum, one value of the grouping). */
public class SumaceGroup {

    private final Map<String, Object> group;
    private final Map<String, Object> sums;
    private final long count;
    /**
     * This field is not final, so setBalances fills it after construction. It stays null unless
     * running totals are asked for.
     */
    private Map<String, Object> balances;

    /**
     * @param group values of the grouping properties (empty for one flat summary)
     * @param sums sum of each summed property
     * @param count number of records in the group
     */
    public SumaceGroup(Map<String, Object> group, Map<String, Object> sums, long count) {
        // Both maps are stored as given, without a copy, so later changes by the caller show
        // through.
        this.group = group;
        this.sums = sums;
        this.count = count;
    }

    public Map<String, Object> getGroup() {
        return group;
    }

    public Map<String, Object> getSums() {
        return sums;
    }

    public long getCount() {
        return count;
    }

    /**
     * @return running totals of the sums up to and including this group; null when not asked for
     */
    public Map<String, Object> getBalances() {
        return balances;
    }

    public void setBalances(Map<String, Object> balances) {
        this.balances = balances;
    }
}
