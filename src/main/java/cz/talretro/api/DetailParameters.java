package cz.talretro.api;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * What of a record is written: the level of detail, the mode, the custom selection of
 * properties, the relations and the additional information.
 */
public class DetailParameters {

    private ListParameters.Info info;
    private ListParameters.InfoMode mode;
    private CustomDetail customDetail;
    /**
     * Starts empty rather than null, so readers can iterate without a check. The getter hands out
     * this live set, so adding to it changes these parameters.
     */
    private Set<ListParameters.AddonInfo> addonInfo = EnumSet.noneOf(ListParameters.AddonInfo.class);
    /**
     * A HashSet keeps no order, so relations come out in no fixed order.
     */
    private Set<String> relations = new HashSet<>();

    /** Level of detail; null leaves the exporter's default. */
    public ListParameters.Info getInfo() {
        return info;
    }

    public void setInfo(ListParameters.Info info) {
        this.info = info;
    }

    /** Special mode; null for a plain listing or detail. */
    public ListParameters.InfoMode getMode() {
        return mode;
    }

    public void setMode(ListParameters.InfoMode mode) {
        this.mode = mode;
    }

    /** Properties chosen by the request when the level is {@link ListParameters.Info#custom}. */
    public CustomDetail getCustomDetail() {
        return customDetail;
    }

    public void setCustomDetail(CustomDetail customDetail) {
        this.customDetail = customDetail;
    }

    /** Additional information; empty when none is asked for. */
    public Set<ListParameters.AddonInfo> getAddonInfo() {
        return addonInfo;
    }

    public void setAddonInfo(Set<ListParameters.AddonInfo> addonInfo) {
        // Any set is kept as given, including null, which the getter then returns.
        this.addonInfo = addonInfo;
    }

    /** Names of the relations written with each record; empty when none is asked for. */
    public Set<String> getRelations() {
        return relations;
    }

    public void setRelations(Set<String> relations) {
        this.relations = relations;
    }
}
