package cz.talretro.dao.query;

/**
 * Konstanty dotazovaci vrstvy.
 */
public final class WSQueryConstants {

    /**
     * Holds only nested constants and is never instantiated.
     */
    private WSQueryConstants() {
    }

    /**
     * Druh podminky jednoducheho filtru ({@link WSFilters.SimpleFilter}): porovnani vlastnosti
     * s hodnotou.
     */
    public enum FilterType {
        /** vlastnost = hodnota; s hodnotou null jako IS_NULL */
        EQUALS,
        /** vlastnost &lt;&gt; hodnota; s hodnotou null jako IS_NOT_NULL */
        NOT_EQUALS,
        /**
         * Ordering comparisons between the property and the value.
         */
        LESS,
        LESS_EQUALS,
        GREATER,
        GREATER_EQUALS,
        /** text vlastnosti obsahuje hodnotu */
        CONTAINS,
        /** text vlastnosti zacina hodnotou */
        BEGINS,
        /** text vlastnosti konci hodnotou */
        ENDS,
        /** vlastnost je jednou z hodnot kolekce */
        IN,
        /** hodnota je prvkem kolekce, kterou vlastnost je */
        IN_ELEMENTS,
        /**
         * These two need no value; EQUALS and NOT_EQUALS with a null value end up here.
         */
        IS_NULL,
        IS_NOT_NULL
    }
}
