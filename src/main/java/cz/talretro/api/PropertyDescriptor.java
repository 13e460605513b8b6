package cz.talretro.api;

/**
 * Description of one property of an evidence as the API lists it: its API name, the texts,
 * type, the evidence a foreign key points to, and the flags of the list view.
 */
public class PropertyDescriptor {

    /** Type of a property as the API describes it. */
    public enum PropertyType {
        string,
        integer,
        numeric,
        date,
        logic,
        relation,
        datetime,
        blob,
        collection,
        /** A value chosen from a code list. */
        select,
        /** A list of values of the item type. */
        array,
        /**
         * Any type not covered by the values above.
         */
        other
    }

    private final boolean showToUser;
    private final String propertyName;
    private final TranslationData translationData;
    private final PropertyType type;
    /**
     * Set only for an array; null for every other type.
     */
    private final PropertyType itemType;
    /**
     * Null unless the property is a foreign key or a collection.
     */
    private final EvidenceType fkEvidenceType;
    private final String fkName;
    /** Property of the target evidence that points back, for a collection. */
    public final String fkPropertyName;
    private final String fkEvidencePath;
    private final int fkFormId;
    private final Boolean fkEvidenceAccessible;
    private final boolean isSortable;
    private final boolean isVisible;
    private final Integer width;
    private final boolean isHighlight;
    /**
     * The only mutable field. It is null unless set after construction, which is done for an
     * alias.
     */
    private String originalPropertyName;

    /**
     * @param showToUser           whether the user sees the property
     * @param propertyName         name of the property in the API
     * @param translationData      name and title of the property with their translation keys
     * @param type                 type of the property
     * @param itemType             type of the items of an array, else null
     * @param fkEvidenceType       evidence a foreign key or collection points to, else null
     * @param fkName               title and form id of that evidence, else null
     * @param fkPropertyName       property of the target evidence pointing back, for a collection
     * @param fkEvidencePath       URL path of the target evidence, else null
     * @param fkFormId             form id of the target evidence; -1 or 0 when there is none
     * @param fkEvidenceAccessible whether the user may read the target evidence, null when there is none
     * @param isSortable           whether the listing can be ordered by the property
     * @param isVisible            whether the property is shown in the list view
     * @param width                width of the column, null for the default
     * @param isHighlight          whether the column is highlighted
     */
    public PropertyDescriptor(boolean showToUser, String propertyName, TranslationData translationData,
            PropertyType type, PropertyType itemType, EvidenceType fkEvidenceType, String fkName,
            String fkPropertyName, String fkEvidencePath, int fkFormId, Boolean fkEvidenceAccessible,
            boolean isSortable, boolean isVisible, Integer width, boolean isHighlight) {
        // Arguments are stored as given, without checks or copies.
        this.showToUser = showToUser;
        this.propertyName = propertyName;
        this.translationData = translationData;
        this.type = type;
        this.itemType = itemType;
        this.fkEvidenceType = fkEvidenceType;
        this.fkName = fkName;
        this.fkPropertyName = fkPropertyName;
        this.fkEvidencePath = fkEvidencePath;
        this.fkFormId = fkFormId;
        this.fkEvidenceAccessible = fkEvidenceAccessible;
        this.isSortable = isSortable;
        this.isVisible = isVisible;
        this.width = width;
        this.isHighlight = isHighlight;
    }

    public boolean getShowToUser() {
        return showToUser;
    }

    /** Name of the property in the API. */
    public String getPropertyName() {
        return propertyName;
    }

    /** The localized name of the property. */
    public String getName() {
        // Null when there is no translation data.
        return translationData != null ? translationData.getName() : null;
    }

    /** The localized title (short name) of the property. */
    public String getTitle() {
        // Null when there is no translation data.
        return translationData != null ? translationData.getTitle() : null;
    }

    public TranslationData getTranslationData() {
        return translationData;
    }

    public PropertyType getType() {
        return type;
    }

    public PropertyType getItemType() {
        return itemType;
    }

    public EvidenceType getFkEvidenceType() {
        return fkEvidenceType;
    }

    public String getFkName() {
        return fkName;
    }

    public String getFkPropertyName() {
        return fkPropertyName;
    }

    public String getFkEvidencePath() {
        return fkEvidencePath;
    }

    /**
     * Both -1 and 0 mean no target form, so test for a positive id rather than for one of them.
     */
    public int getFkFormId() {
        return fkFormId;
    }

    /**
     * Boxed on purpose: null means there is no target evidence, which is not the same as false (no
     * access).
     */
    public Boolean getFkEvidenceAccessible() {
        return fkEvidenceAccessible;
    }

    public boolean getIsSortable() {
        return isSortable;
    }

    public boolean getIsVisible() {
        return isVisible;
    }

    /**
     * Null means the default width, not zero.
     */
    public Integer getWidth() {
        return width;
    }

    public boolean getIsHighlight() {
        return isHighlight;
    }

    /** For an alias: the internal name of the property it stands for; null otherwise. */
    public String getOriginalPropertyName() {
        return originalPropertyName;
    }

    public void setOriginalPropertyName(String originalPropertyName) {
        this.originalPropertyName = originalPropertyName;
    }
}
