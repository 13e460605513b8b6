package cz.talretro.config;

import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Texty programu v jednom jazyce a pro jednu legislativu. Texty jsou rozdelene do skupin
 * ({@link #GROUPS}, cislo skupiny je jeji index); kazda skupina je soubor vlastnosti
 * {@code lang/<skupina>.properties} na classpath (cesky), s prekryvy
 * {@code lang/<skupina>_<jazyk>.properties} a {@code lang/<skupina>_<jazyk>_<STAT>.properties}
 * (jazyk a stat legislativy). K textu pod klicem {@code k} muze skupina mit plny nazev
 * {@code k_full}, zkratku {@code k_abbr} a popis {@code k_desc}. Texty vlastnosti (skupina
 * {@code properties}) maji klic {@code <klic beanu>.<vlastnost>}; bean muze pod klicem
 * {@code <klic beanu>._inherits} vyjmenovat (carkami) beany, jejichz texty vlastnosti prebira.
 * Znacky {@code %p} v textu se postupne nahradi parametry.
 */
public class WSBundle {

    private static final Logger LOG = LoggerFactory.getLogger(WSBundle.class);

    /** Jmena skupin textu; cislo skupiny je jeji index. */
    public static final String[] GROUPS = {"messages", "actions", "dials", "help", "labels", "forms", "filters",
            "codelists", "properties", "files"};

    /** Skupina zprav. */
    public static final int MESSAGES = 0;
    static final int LABELS = 4;
    static final int PROPERTIES = 8;

    /** Jazyk vychoziho balicku a jazyk zakladnich souboru textu. */
    public static final String DEFAULT_LANG = "cs";

    static final String RESOURCE_DIR = "lang/";
    static final String FULL_SUFFIX = "_full";
    static final String ABBR_SUFFIX = "_abbr";
    static final String DESC_SUFFIX = "_desc";
    static final String INHERITS_KEY = "_inherits";

    private static final String PARAM_MARK = "%p";

    /**
     * No fallback to the JVM default locale. A missing language file falls back only through its
     * parents to the base Czech file.
     */
    private static final ResourceBundle.Control CONTROL =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    /**
     * One instance per language and country, kept for the life of the JVM.
     */
    private static final Map<Locale, WSBundle> BUNDLES = new ConcurrentHashMap<>();

    /**
     * Texts already reported missing, keyed by locale, group and key, so each one is logged once.
     * This set is never cleared.
     */
    private static final Set<String> REPORTED_MISSING = ConcurrentHashMap.newKeySet();

    private final Locale locale;
    private final ResourceBundle[] groups;
    private final WSLangSettingTitles settingTitles;

    private WSBundle(Locale locale) {
        this.locale = locale;
        this.groups = new ResourceBundle[GROUPS.length];
        for (int i = 0; i < GROUPS.length; i++) {
            try {
                groups[i] = ResourceBundle.getBundle(RESOURCE_DIR + GROUPS[i], locale, WSBundle.class.getClassLoader(),
                        CONTROL);
            } catch (MissingResourceException e) {
                LOG.debug("Skupina textu {} nema soubor pro {}", GROUPS[i], locale);
            }
        }
        this.settingTitles = null;
    }

    private WSBundle(WSBundle texts, WSLangSettingTitles settingTitles) {
        this.locale = texts.locale;
        // Shares the loaded groups with the cached bundle. Only the company titles differ, so this
        // wrapper is not cached.
        this.groups = texts.groups;
        this.settingTitles = settingTitles;
    }

    public static WSBundle getDefaultBundle() {
        return getBundle(DEFAULT_LANG, null);
    }

    public static WSBundle getBundle(String langCode) {
        return getBundle(langCode, null);
    }

    public static WSBundle getBundle(Locale locale) {
        return getBundle(locale != null ? locale.getLanguage() : null, null);
    }

    /**
     * @param langCode jazyk ({@code cs}, {@code en}, ...); prazdny = vychozi jazyk
     * @param legislationCountryCode stat legislativy ({@code CZ}, {@code SK}, ...), muze byt {@code null}
     */
    public static WSBundle getBundle(String langCode, String legislationCountryCode) {
        // Normalized so that "EN", " en " and "en" share one cached bundle.
        String lang = isBlank(langCode) ? DEFAULT_LANG : langCode.trim().toLowerCase(Locale.ROOT);
        String country = isBlank(legislationCountryCode) ? "" : legislationCountryCode.trim().toUpperCase(Locale.ROOT);
        // computeIfAbsent loads each locale once, even when several first requests arrive at the
        // same time.
        return BUNDLES.computeIfAbsent(new Locale(lang, country), WSBundle::new);
    }

    /**
     * Balicek, ve kterem maji nazvy nastavene firmou prednost pred texty balicku.
     */
    public static WSBundle getBundleTitles(String langCode, String legislationCountryCode,
            WSLangSettingTitles settingTitles) {
        WSBundle bundle = getBundle(langCode, legislationCountryCode);
        return settingTitles == null ? bundle : new WSBundle(bundle, settingTitles);
    }

    /**
     * @return text klice ve skupine, {@code null} kdyz jej skupina nema
     */
    public String getText(int group, String key) {
        // group must be an index of GROUPS, otherwise an ArrayIndexOutOfBoundsException is thrown.
        ResourceBundle rb = groups[group];
        // containsKey is checked first because getString throws for a missing key. Both look
        // through the parent files too.
        if (rb == null || key == null || !rb.containsKey(key)) {
            return null;
        }
        return rb.getString(key);
    }

    public WSLangSetting getLangSetting(int group, String key) {
        return getLangSetting(group, null, key, true);
    }

    public WSLangSetting getLangSetting(int group, String prefix, String key) {
        return getLangSetting(group, prefix, key, true);
    }

    /**
     * @param prefix klic beanu (u vlastnosti) nebo polozky, {@code null} = jen klic
     * @param logErrorIfNotExist chybejici text zapsat do logu jako chybu (kazdy klic jednou)
     * @return text, {@code null} kdyz jej balicek nema
     */
    public WSLangSetting getLangSetting(int group, String prefix, String key, boolean logErrorIfNotExist) {
        if (prefix == null) {
            return createLangSetting(group, key, logErrorIfNotExist);
        }
        // Only property texts follow _inherits. The bean's own key comes first, then inherited
        // beans breadth-first.
        if (group == PROPERTIES) {
            for (String beanKey : getAcceptableResourceKeys(prefix)) {
                if (getText(group, beanKey + "." + key) != null) {
                    return createLangSetting(group, beanKey + "." + key, false);
                }
            }
        }
        // Nothing was found through inheritance, so a miss is looked up and logged under the
        // bean's own key.
        return createLangSetting(group, prefix + "." + key, logErrorIfNotExist);
    }

    public String getTitle(int group, String key) {
        return getTitle(group, key, true);
    }

    /**
     * @return nazev textu s dosazenymi parametry; kdyz jej balicek nema, klic
     */
    public String getTitle(int group, String key, boolean logErrorIfNotExist, Object... args) {
        WSLangSetting ls = getLangSetting(group, null, key, logErrorIfNotExist);
        // A missing text yields the key itself, and parameters are still filled into it.
        return fillParams(ls != null ? ls.getTitle() : key, args);
    }

    /**
     * @return nazev textu {@code <prefix>.<key>}; kdyz jej balicek nema, tento klic
     */
    public String getTitle(int group, String prefix, String key, boolean logErrorIfNotExist) {
        WSLangSetting ls = getLangSetting(group, prefix, key, logErrorIfNotExist);
        // This variant fills in no parameters.
        return ls != null ? ls.getTitle() : prefix + "." + key;
    }

    /**
     * @return zkratka textu, kdyz ji text nema, jeho nazev; kdyz balicek text nema, klic
     */
    public String getAbbreviation(int group, String key, boolean logErrorIfNotExist) {
        WSLangSetting ls = getLangSetting(group, null, key, logErrorIfNotExist);
        if (ls == null) {
            return key;
        }
        return ls.getAbbreviation() != null ? ls.getAbbreviation() : ls.getTitle();
    }

    /**
     * @return prekladovy klic nazvu textu, {@code null} kdyz balicek text nema
     */
    public String getTranslationKey(int group, String key, boolean logErrorIfNotExist) {
        WSLangSetting ls = getLangSetting(group, null, key, logErrorIfNotExist);
        return ls != null ? ls.getTranslationKeyTitl() : null;
    }

    public String getLabelTitle(String key) {
        return getTitle(LABELS, key, true);
    }

    /**
     * @param defaultText text, kdyz balicek popisek nema
     * @param params hodnoty znacek {@code %p}
     */
    public String getLabelTitle(String key, String defaultText, Object... params) {
        WSLangSetting ls = getLangSetting(LABELS, null, key, false);
        return fillParams(ls != null ? ls.getTitle() : defaultText, params);
    }

    /**
     * @param defaultText text, kdyz balicek zpravu nema
     * @param params hodnoty znacek {@code %p}
     */
    public String getMessage(String key, String defaultText, Object... params) {
        String text = getText(MESSAGES, key);
        return fillParams(text != null ? text : defaultText, params);
    }

    /**
     * @return nazvy mesicu leden..prosinec (v 1. padu, malymi pismeny jako v cestine)
     */
    public String[] getMonths() {
        String[] months = new String[12];
        for (int i = 0; i < 12; i++) {
            // Uses the language only, so the legislation country does not change the month names.
            // The standalone form gives the nominative case.
            months[i] = Month.of(i + 1).getDisplayName(TextStyle.FULL_STANDALONE, new Locale(locale.getLanguage()));
        }
        return months;
    }

    /**
     * @return nazvy mesicu s velkym pocatecnim pismenem
     */
    public String[] getMonthsUpperCase() {
        String[] months = getMonths();
        for (int i = 0; i < months.length; i++) {
            // Upper-cases with the bundle locale; for example, "leden" becomes "Leden".
            months[i] = months[i].substring(0, 1).toUpperCase(locale) + months[i].substring(1);
        }
        return months;
    }

    /**
     * @return klic beanu a klice beanu, jejichz texty vlastnosti bean prebira (i neprimo), v poradi hledani
     */
    Set<String> getAcceptableResourceKeys(String beanKey) {
        // Insertion order is the search order.
        Set<String> keys = new LinkedHashSet<>();
        Deque<String> todo = new ArrayDeque<>();
        todo.add(beanKey);
        while (!todo.isEmpty()) {
            String key = todo.poll();
            // add returns false for a key already seen. This stops cycles such as a inheriting b
            // while b inherits a, and repeated parents.
            if (keys.add(key)) {
                String inherits = getText(PROPERTIES, key + "." + INHERITS_KEY);
                if (inherits != null) {
                    // For example, "faktura._inherits=doklad, polozka" queues doklad and then
                    // polozka.
                    for (String parent : inherits.split(",")) {
                        if (!parent.trim().isEmpty()) {
                            todo.add(parent.trim());
                        }
                    }
                }
            }
        }
        return keys;
    }

    /**
     * Dosadi parametry postupne za znacky {@code %p}; prebyvajici parametry se ignoruji.
     */
    static String fillParams(String text, Object... params) {
        // With no parameters the text is returned unchanged, %p marks included.
        if (text == null || params == null || params.length == 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int from = 0;
        for (Object param : params) {
            // Marks left after the parameters run out stay as %p. For example, "%p z %p" with the
            // single parameter 3 gives "3 z %p".
            int idx = text.indexOf(PARAM_MARK, from);
            if (idx < 0) {
                break;
            }
            // A null parameter is written as "null".
            sb.append(text, from, idx).append(param);
            from = idx + PARAM_MARK.length();
        }
        return sb.append(text, from, text.length()).toString();
    }

    private WSLangSetting createLangSetting(int group, String resourceKey, boolean logErrorIfNotExist) {
        String title = getText(group, resourceKey);
        if (title == null) {
            if (logErrorIfNotExist && REPORTED_MISSING.add(locale + ":" + GROUPS[group] + "." + resourceKey)) {
                LOG.error("Chybi text {} ve skupine {} ({})", resourceKey, GROUPS[group], locale);
            }
            return null;
        }
        // Translation key is the group name plus the resource key, for example labels.stredisko.
        String translationKey = GROUPS[group] + "." + resourceKey;
        // The full-title key, with the _full suffix, goes into the parameter named
        // translationKeyAbbr.
        return new WSLangSetting(title, getText(group, resourceKey + FULL_SUFFIX),
                getText(group, resourceKey + ABBR_SUFFIX), getText(group, resourceKey + DESC_SUFFIX),
                translationKey, translationKey + FULL_SUFFIX, settingTitles);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
