/*
 * Holds the metadata of one property: its names and label, value and item type, access and
 * behaviour flags, length and value limits, foreign-key target, numeric precision, evidence
 * variants, allowed and importable values, and translation data. Every field is final and set only
 * by the constructor. The lists are stored as passed in, and the getters return those same
 * references, so later changes a caller makes to them show through the descriptor. Numeric limits
 * and precision use boxed types and may be null.
 */
package cz.talretro.server;

import cz.talretro.api.LokCisDescriptor;
import cz.talretro.api.PropertyDescriptor;
import cz.talretro.api.TranslationData;

import java.util.List;

public class MetadataPropertyDescriptor {
    private final String propertyName;
    private final String englishPropName;
    private final String name;
    private final PropertyDescriptor.PropertyType type;
    private final PropertyDescriptor.PropertyType itemType;
    private final boolean isLowerCase;
    private final boolean isSensitive;
    private final boolean isSortable;
    private final boolean isReadable;
    private final boolean isWritable;
    private final boolean mandatory;
    private final boolean hasBusinessLogic;
    private final boolean inMassUpdateable;
    /**
     * Boxed so a limit can be null; code that unboxes the getter result into a primitive without a
     * check throws NullPointerException.
     */
    private final Integer maxLength;
    private final Integer minLength;
    private final Double minValue;
    private final Double maxValue;
    private final String fkEvidencePath;
    private final String fkPropertyName;
    /**
     * digits and decimal are likewise nullable boxed integers.
     */
    private final Integer digits;
    private final Integer decimal;
    /**
     * The list fields keep the references given to the constructor; no copy is made.
     */
    private final List<String> evidenceVariants;
    private final List<LokCisDescriptor> possibleValues;
    private final List<String> importableValues;
    private final TranslationData translationData;


	/**
	 * Parameter order differs from field order: isSortable follows isLowerCase, and isSensitive
	 * comes last after translationData, so positional calls must follow this signature exactly.
	 */
	public MetadataPropertyDescriptor(String propertyName, String englishPropName,
			String name, PropertyDescriptor.PropertyType type, PropertyDescriptor.PropertyType itemType,
			boolean isLowerCase, boolean isSortable, boolean isReadable,
			boolean isWritable, boolean mandatory, boolean hasBusinessLogic,
			boolean inMassUpdateable, Integer maxLength, Integer minLength,
			Double minValue, Double maxValue, String fkEvidencePath,
			String fkPropertyName, Integer digits, Integer decimal,
			List<String> evidenceVariants,
			List<LokCisDescriptor> possibleValues,
			List<String> importableValues, TranslationData translationData, boolean isSensitive) {
		super();
		this.propertyName = propertyName;
		this.englishPropName = englishPropName;
		this.name = name;
		this.type = type;
		this.itemType = itemType;
		this.isLowerCase = isLowerCase;
		this.isSortable = isSortable;
		this.isReadable = isReadable;
		this.isWritable = isWritable;
		this.mandatory = mandatory;
		this.hasBusinessLogic = hasBusinessLogic;
		this.inMassUpdateable = inMassUpdateable;
		this.maxLength = maxLength;
		this.minLength = minLength;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.fkEvidencePath = fkEvidencePath;
		this.fkPropertyName = fkPropertyName;
		this.digits = digits;
		this.decimal = decimal;
		this.evidenceVariants = evidenceVariants;
		this.possibleValues = possibleValues;
		this.importableValues = importableValues;
		this.translationData = translationData;
		this.isSensitive = isSensitive;
	}


	/**
	 * Nazev property ve standardnim API
	 */
	public String getPropertyName() {
		return propertyName;
	}


	/**
	 * Nazev property v anglictine
	 */
	public String getEnglishPropName() {
		return englishPropName;
	}


	/**
	 * Preklad labelu pro property
	 */
	public String getName() {
		return name;
	}


	public PropertyDescriptor.PropertyType getType() {
		return type;
	}


	/**
	 * Typ polozek pole
	 */
	public PropertyDescriptor.PropertyType getItemType() {
		return itemType;
	}


	public boolean isLowerCase() {
		return isLowerCase;
	}


	public boolean isSortable() {
		return isSortable;
	}


	public boolean isReadable() {
		return isReadable;
	}


	public boolean isWritable() {
		return isWritable;
	}


	public boolean isMandatory() {
		return mandatory;
	}


	public boolean isHasBusinessLogic() {
		return hasBusinessLogic;
	}


	public boolean isInMassUpdateable() {
		return inMassUpdateable;
	}


	/**
	 * May return null; unboxing it into an int without a check throws NullPointerException.
	 */
	public Integer getMaxLength() {
		return maxLength;
	}


	public Integer getMinLength() {
		return minLength;
	}


	public Double getMaxValue() {
		return maxValue;
	}


	public Double getMinValue() {
		return minValue;
	}


	public String getFkEvidencePath() {
		return fkEvidencePath;
	}


	public String getFkPropertyName() {
		return fkPropertyName;
	}


	public Integer getDigits() {
		return digits;
	}


	public Integer getDecimal() {
		return decimal;
	}


	public List<String> getEvidenceVariants() {
		// Returns the stored list itself, so modifying it changes what every holder of this
		// descriptor sees.
		return evidenceVariants;
	}


	public List<LokCisDescriptor> getPossibleValues() {
		return possibleValues;
	}


	public List<String> getImportableValues() {
		return importableValues;
	}


	public TranslationData getTranslationData() {
		return translationData;
	}

	/**
	 * Set from the constructor's last argument.
	 */
	public boolean isSensitive() {
		return isSensitive;
	}

}
