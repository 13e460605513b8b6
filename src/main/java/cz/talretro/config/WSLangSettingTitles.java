package cz.talretro.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Nazvy, ktere si firma nastavila misto textu jazykoveho balicku (napr. jiny nazev pro stredisko).
 * Nazev se hleda podle prekladoveho klice textu ({@link WSLangSetting#getTranslationKeyTitl()},
 * {@link WSLangSetting#getTranslationKeyAbbr()}).
 */
public class WSLangSettingTitles {

    private final Map<String, String> titles;

    /**
     * @param titles nazvy firmy podle prekladoveho klice textu
     */
    public WSLangSettingTitles(Map<String, String> titles) {
        // The map is copied, so later changes to the caller's map have no effect. Null means the
        // company has set no titles.
        this.titles = titles == null ? Collections.emptyMap() : new HashMap<>(titles);
    }

    /**
     * @return nazev firmy pro text s danym prekladovym klicem, {@code null} kdyz jej firma nezmenila
     */
    public String getTitle(String translationKey) {
        return titles.get(translationKey);
    }
}
