package cz.talretro.config;

import java.util.Set;

/**
 * Texty programu, ktere nepatri zadnemu uzivateli: zpravy vychoziho jazykoveho balicku a klice
 * textu vlastnosti beanu.
 */
public final class WSConfig {

    private WSConfig() {
    }

    /**
     * @param key klic zpravy
     * @param defaultText text, kdyz vychozi balicek zpravu nema
     * @param params hodnoty znacek {@code %p}
     * @return text zpravy s dosazenymi parametry
     */
    public static String getMessageTitle(String key, String defaultText, Object... params) {
        // Always the default Czech bundle, whatever language the user has.
        return WSBundle.getDefaultBundle().getMessage(key, defaultText, params);
    }

    /**
     * @param beanKey klic beanu
     * @return klic beanu a klice beanu, jejichz texty vlastnosti bean prebira
     */
    public static Set<String> getAcceptableResourceKeys(String beanKey) {
        // Inheritance is read from the default bundle only, so _inherits entries in other language
        // files are not used here.
        return WSBundle.getDefaultBundle().getAcceptableResourceKeys(beanKey);
    }
}
