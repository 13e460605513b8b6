package cz.talretro.api;

import java.util.List;

/** Data of the form of a VAT report: the VAT states with their kinds and reports. */
public class FormData {

    /**
     * Kept as passed, not copied; null is stored as null.
     */
    private final List<StatDph> statyDph;

    public FormData(List<StatDph> statyDph) {
        this.statyDph = statyDph;
    }

    public List<StatDph> getStatyDph() {
        return statyDph;
    }
}
