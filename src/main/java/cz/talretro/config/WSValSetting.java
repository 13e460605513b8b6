package cz.talretro.config;

import cz.talretro.api.PropertyDescriptor.PropertyType;

/**
 * Validacni nastaveni jedne vlastnosti beanu: typ hodnoty, povinnost, delky a presnost, maska,
 * velikost pismen, lokalizovany ciselnik a odkaz. Ciselne meze, ktere nejsou nastaveny, jsou
 * {@code -1}.
 */
public class WSValSetting {

    /** Typy vlastnosti ({@link #getTypeId()}). */
    public static final int TYPE_STRING = 0;
    public static final int TYPE_INTEGER = 1;
    public static final int TYPE_NUMERIC = 2;
    public static final int TYPE_DATE = 3;
    public static final int TYPE_LOGIC = 4;
    public static final int TYPE_RELATION = 5;
    public static final int TYPE_DATETIME = 6;
    public static final int TYPE_BLOB = 7;
    public static final int TYPE_COLLECTION = 8;

    /**
     * Name and type are fixed at construction. Every other setting keeps its default until a
     * setter changes it.
     */
    private final String name;
    private final int typeId;
    private boolean mandatory;
    private boolean upperCase;
    /**
     * Both case flags may be true at once. The filter code then applies upper case, because it
     * tests isUpperCase first.
     */
    private boolean lowerCase;
    private boolean lokCiselnik;
    /**
     * A bound of -1 means unset, so callers must check for -1 before comparing a length against
     * it.
     */
    private int maxLength = -1;
    private int minLength = -1;
    private int digits = -1;
    private int decimal = -1;
    /**
     * The mask, link and item type stay null unless a setter is called.
     */
    private String mask;
    private String link;
    private PropertyType itemPropertyType;

    /**
     * @param name jmeno vlastnosti
     * @param typeId typ vlastnosti ({@code TYPE_*})
     */
    public WSValSetting(String name, int typeId) {
        this.name = name;
        this.typeId = typeId;
    }

    public String getName() {
        return name;
    }

    public int getTypeId() {
        return typeId;
    }

    /**
     * @return typ vlastnosti pro popis evidence: pole, kdyz ma typ polozek; vyber z lokalizovaneho
     *         ciselniku; jinak podle {@link #getTypeId()}
     */
    public PropertyType getPropertyType() {
        // The order of these checks decides the type. An item type wins over the lookup-list flag,
        // which wins over typeId. So an array property with lokCiselnik true still reports array.
        if (itemPropertyType != null) {
            return PropertyType.array;
        }
        if (lokCiselnik) {
            return PropertyType.select;
        }
        switch (typeId) {
            case TYPE_STRING: return PropertyType.string;
            case TYPE_INTEGER: return PropertyType.integer;
            case TYPE_NUMERIC: return PropertyType.numeric;
            case TYPE_DATE: return PropertyType.date;
            case TYPE_LOGIC: return PropertyType.logic;
            case TYPE_RELATION: return PropertyType.relation;
            case TYPE_DATETIME: return PropertyType.datetime;
            case TYPE_BLOB: return PropertyType.blob;
            case TYPE_COLLECTION: return PropertyType.collection;
            // A typeId outside TYPE_STRING..TYPE_COLLECTION yields other instead of failing.
            default: return PropertyType.other;
        }
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isUpperCase() {
        return upperCase;
    }

    public void setUpperCase(boolean upperCase) {
        this.upperCase = upperCase;
    }

    public boolean isLowerCase() {
        return lowerCase;
    }

    public void setLowerCase(boolean lowerCase) {
        this.lowerCase = lowerCase;
    }

    /**
     * @return hodnota je kod lokalizovaneho ciselniku
     */
    public boolean isLokCiselnik() {
        return lokCiselnik;
    }

    public void setLokCiselnik(boolean lokCiselnik) {
        this.lokCiselnik = lokCiselnik;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    /**
     * @return pocet cislic cisla
     */
    public int getDigits() {
        return digits;
    }

    public void setDigits(int digits) {
        this.digits = digits;
    }

    /**
     * @return pocet desetinnych mist cisla
     */
    public int getDecimal() {
        return decimal;
    }

    public void setDecimal(int decimal) {
        this.decimal = decimal;
    }

    /**
     * @return maska hodnoty (regularni vyraz), {@code null} = bez masky
     */
    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    /**
     * @return odkaz (adresa) spojeny s hodnotou, {@code null} = zadny
     */
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * @return typ polozek vlastnosti, ktera je polem; {@code null} u ostatnich
     */
    public PropertyType getItemPropertyType() {
        return itemPropertyType;
    }

    public void setItemPropertyType(PropertyType itemPropertyType) {
        this.itemPropertyType = itemPropertyType;
    }
}
