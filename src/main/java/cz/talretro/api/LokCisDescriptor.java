package cz.talretro.api;

/** One value of a code list: its key, localized name and the translation key and raw text. */
public class LokCisDescriptor {

    private final String key;
    private final String name;
    private final String translationKey;
    private final String translationRawString;

    /**
     * All four values are stored as given; none is checked for null.
     */
    public LokCisDescriptor(String key, String name, String translationKey, String translationRawString) {
        this.key = key;
        this.name = name;
        this.translationKey = translationKey;
        this.translationRawString = translationRawString;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public String getTranslationRawString() {
        return translationRawString;
    }
}
