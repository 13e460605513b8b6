package cz.talretro.config;

/**
 * Jeden text jazykoveho balicku: nazev, volitelne plny nazev, zkratka a popis, s prekladovymi
 * klici nazvu a plneho nazvu. Nazvy, ktere si firma zmenila ({@link WSLangSettingTitles}), maji
 * prednost pred texty balicku; {@code getTitle(false)} a {@code getFullTitle(false)} vraci text
 * balicku bez nich.
 */
public class WSLangSetting {

    private final String title;
    private final String fullTitle;
    private final String abbreviation;
    private final String description;
    private final String translationKeyTitl;
    private final String translationKeyAbbr;
    private final WSLangSettingTitles settingTitles;

    WSLangSetting(String title, String fullTitle, String abbreviation, String description,
            String translationKeyTitl, String translationKeyAbbr, WSLangSettingTitles settingTitles) {
        this.title = title;
        this.fullTitle = fullTitle;
        this.abbreviation = abbreviation;
        this.description = description;
        this.translationKeyTitl = translationKeyTitl;
        this.translationKeyAbbr = translationKeyAbbr;
        this.settingTitles = settingTitles;
    }

    public String getTitle() {
        return getTitle(true);
    }

    /**
     * @param withSettingTitles {@code true} = nazev, ktery si firma nastavila, ma prednost
     */
    public String getTitle(boolean withSettingTitles) {
        // A company title is looked up by the title translation key. Without company titles, the
        // bundle text is returned.
        return withSettingTitles ? titleOf(translationKeyTitl, title) : title;
    }

    /**
     * @return plny (nezkraceny) nazev, {@code null} kdyz jej text nema
     */
    public String getFullTitle() {
        return getFullTitle(true);
    }

    public String getFullTitle(boolean withSettingTitles) {
        // With no bundle full title the result is null, even if the company has set a title under
        // the full-title key.
        if (fullTitle == null) {
            return null;
        }
        // The full title is looked up under translationKeyAbbr, which WSBundle fills with the
        // title key plus _full.
        return withSettingTitles ? titleOf(translationKeyAbbr, fullTitle) : fullTitle;
    }

    /**
     * @return zkratka, {@code null} kdyz ji text nema
     */
    public String getAbbreviation() {
        return abbreviation;
    }

    /**
     * @return popis, {@code null} kdyz jej text nema
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return prekladovy klic nazvu
     */
    public String getTranslationKeyTitl() {
        return translationKeyTitl;
    }

    /**
     * @return prekladovy klic plneho nazvu
     */
    public String getTranslationKeyAbbr() {
        return translationKeyAbbr;
    }

    private String titleOf(String translationKey, String bundleText) {
        String own = settingTitles != null ? settingTitles.getTitle(translationKey) : null;
        return own != null ? own : bundleText;
    }
}
