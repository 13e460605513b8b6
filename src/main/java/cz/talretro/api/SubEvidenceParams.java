package cz.talretro.api;

/** Address of a sub-evidence: the parent record, the form id of the parent and the name of the relation. */
public class SubEvidenceParams {

    /**
     * This can be any type, because the parent record is held as Object and its type is never
     * checked.
     */
    private final Object parent;
    /**
     * This is the form id of the parent, not of the sub-evidence.
     */
    private final int parentFormId;
    private final String subEvidenceName;

    public SubEvidenceParams(Object parent, int parentFormId, String subEvidenceName) {
        this.parent = parent;
        this.parentFormId = parentFormId;
        this.subEvidenceName = subEvidenceName;
    }

    /** The parent record. */
    public Object getParent() {
        return parent;
    }

    public int getParentFormId() {
        return parentFormId;
    }

    /** Name of the relation (sub-evidence) of the parent. */
    public String getSubEvidenceName() {
        return subEvidenceName;
    }
}
