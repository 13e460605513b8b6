package cz.talretro.api;

import java.util.List;
import java.util.Set;

/**
 * Description of a property for the developer documentation: besides {@link PropertyDescriptor}
 * it tells whether and how the property can be written (limits, mask, case, mandatory), the
 * values of a code list, and where the property is exported.
 */
public class PropertyDescriptorDeveloper extends PropertyDescriptor {

    private final String dbName;
    private final boolean isWritable;
    private final boolean isOverWritable;
    private final boolean hasBusinessLogic;
    private final List<LokCisDescriptor> possibleValues;
    /**
     * Not final and not set by the constructor, so it stays null until setImportableValues is
     * called.
     */
    private List<LokCisDescriptor> importableValues;
    private final boolean mandatory;
    private final Integer minLength;
    private final Integer maxLength;
    private final Integer digits;
    private final Integer decimal;
    private final Double minValue;
    private final Double maxValue;
    private final String mask;
    private final boolean inId;
    private final boolean inSummary;
    private final boolean inDetail;
    private final boolean inExpensive;
    private final boolean inMassUpdateable;
    private final List<String> links;
    /**
     * Independent flags; the constructor does not check them against each other.
     */
    private final boolean isUpperCase;
    private final boolean isLowerCase;
    private final Set<String> evidenceVariants;
    private final Set<EvidenceType> evidenceTypeVariants;
    private final String gdprType;

    /**
     * Takes every field except importableValues. The arguments are stored without checks.
     */
    public PropertyDescriptorDeveloper(boolean showToUser, String propertyName, String dbName,
            TranslationData translationData, PropertyType type, PropertyType itemType, boolean isSortable,
            boolean isVisible, Integer width, boolean isHighlight, boolean isWritable, boolean isOverWritable,
            boolean hasBusinessLogic, List<LokCisDescriptor> possibleValues, EvidenceType fkEvidenceType,
            String fkName, String fkPropertyName, String fkEvidencePath, int fkFormId, Boolean fkEvidenceAccessible,
            boolean mandatory, Integer minLength, Integer maxLength, Integer digits, Integer decimal,
            Double minValue, Double maxValue, String mask, boolean inId, boolean inSummary, boolean inDetail,
            boolean inExpensive, boolean inMassUpdateable, List<String> links, boolean isUpperCase,
            boolean isLowerCase, Set<String> evidenceVariants, Set<EvidenceType> evidenceTypeVariants,
            String gdprType) {
        // The base constructor takes the foreign key fields before the list-view flags, while this
        // constructor takes them in a different order. The arguments are reordered here. Many of
        // them are adjacent booleans, so a swap still compiles and goes unnoticed. When adding a
        // parameter, check both orders.
        super(showToUser, propertyName, translationData, type, itemType, fkEvidenceType, fkName, fkPropertyName,
                fkEvidencePath, fkFormId, fkEvidenceAccessible, isSortable, isVisible, width, isHighlight);
        // Lists and sets are stored by reference, not copied. A caller that changes them later
        // also changes this descriptor.
        this.dbName = dbName;
        this.isWritable = isWritable;
        this.isOverWritable = isOverWritable;
        this.hasBusinessLogic = hasBusinessLogic;
        this.possibleValues = possibleValues;
        this.mandatory = mandatory;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.digits = digits;
        this.decimal = decimal;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.mask = mask;
        this.inId = inId;
        this.inSummary = inSummary;
        this.inDetail = inDetail;
        this.inExpensive = inExpensive;
        this.inMassUpdateable = inMassUpdateable;
        this.links = links;
        this.isUpperCase = isUpperCase;
        this.isLowerCase = isLowerCase;
        this.evidenceVariants = evidenceVariants;
        this.evidenceTypeVariants = evidenceTypeVariants;
        this.gdprType = gdprType;
    }

    /** Name of the database column, null when unknown. */
    public String getDbName() {
        return dbName;
    }

    public boolean getIsWritable() {
        return isWritable;
    }

    public boolean getIsOverWritable() {
        return isOverWritable;
    }

    /** Whether writing the property runs business logic of its own. */
    public boolean getHasBusinessLogic() {
        return hasBusinessLogic;
    }

    /** Values of a code list, null when the property has none. */
    public List<LokCisDescriptor> getPossibleValues() {
        return possibleValues;
    }

    /** Values of a code list that an import accepts, null when the property has none. */
    public List<LokCisDescriptor> getImportableValues() {
        return importableValues;
    }

    public void setImportableValues(List<LokCisDescriptor> importableValues) {
        this.importableValues = importableValues;
    }

    public boolean getMandatory() {
        return mandatory;
    }

    /** Least length of a text, null for no limit. */
    public Integer getMinLength() {
        return minLength;
    }

    /** Greatest length of a text, null for no limit. */
    public Integer getMaxLength() {
        return maxLength;
    }

    /** Number of digits of a number, null for no limit. */
    public Integer getDigits() {
        return digits;
    }

    /** Number of decimal places, null for no limit. */
    public Integer getDecimal() {
        return decimal;
    }

    public Double getMinValue() {
        return minValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public String getMask() {
        return mask;
    }

    /** Exported with the detail level id. */
    public boolean isInId() {
        return inId;
    }

    /** Exported with the detail level summary. */
    public boolean isInSummary() {
        return inSummary;
    }

    /** Exported with the detail level full. */
    public boolean isInDetail() {
        return inDetail;
    }

    /** Costly to read; exported only when asked for. */
    public boolean isInExpensive() {
        return inExpensive;
    }

    /** Can be changed by a mass update. */
    public boolean isInMassUpdateable() {
        return inMassUpdateable;
    }

    public List<String> getLinks() {
        return links;
    }

    public boolean getIsUpperCase() {
        return isUpperCase;
    }

    public boolean getIsLowerCase() {
        return isLowerCase;
    }

    /** Paths of the evidences a foreign key without one evidence type may point to. */
    public Set<String> getEvidenceVariants() {
        return evidenceVariants;
    }

    /** Evidence types a foreign key without one evidence type may point to. */
    public Set<EvidenceType> getEvidenceTypeVariants() {
        return evidenceTypeVariants;
    }

    /** Name of the GDPR type of the property, null when it is not restricted. */
    public String getGdprType() {
        return gdprType;
    }
}
