package cz.talretro.config;

import java.util.Locale;

/**
 * Jazyk, ve kterem lze tisknout (napr. sestavu); jako text jeho nazev v tomto jazyce.
 */
public class WSLocale {

    private final Locale locale;

    /**
     * @param langCode kod jazyka ({@code cs}, {@code en}, ...)
     */
    public WSLocale(String langCode) {
        this.locale = new Locale(langCode);
    }

    @Override
    public String toString() {
        // The language name written in that language itself; for example, cs gives "čeština" and
        // en gives "English".
        return locale.getDisplayLanguage(locale);
    }
}
