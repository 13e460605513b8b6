package cz.talretro.api;

/**
 * Localized texts of a property or evidence: the name and the title, with the translation key
 * and the untranslated text of the name. The name is an empty text until one is set.
 */
public class TranslationData {

    /**
     * Starts as an empty string rather than null, so a name read before setName is still text.
     */
    private String name = "";
    private String title;
    private String translationKey;
    private String translationRawString;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // This accepts null, which then replaces the empty default.
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public void setTranslationKey(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationRawString() {
        return translationRawString;
    }

    public void setTranslationRawString(String translationRawString) {
        this.translationRawString = translationRawString;
    }
}
