package cz.talretro.exportimport;

import cz.talretro.vo.WSValueObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aliasy jmen vlastnosti a relaci v XML/JSON: nove jmeno (alias), pod kterym se puvodni vlastnost
 * value objektu zapisuje a cte. Zastaraly alias se jeste cte, ale uz se nenabizi. Puvodni jmeno se
 * v popisu vlastnosti ukazuje jen tehdy, kdyz vlastnost nema zadny platny alias.
 * <p>
 * Tabulka je v souboru {@code xml-aliases.properties} vedle teto tridy: klic
 * {@code TridaVo.vlastnost} nebo {@code TridaVo@modul.vlastnost}, hodnota seznam aliasu oddeleny
 * carkami, zastaraly alias zacina {@code -}. Trida se porovnava jednoduchym jmenem vcetne predku.
 */
public final class XmlAliases {

    private static final Logger LOG = LoggerFactory.getLogger(XmlAliases.class);

    private static final String RESOURCE = "xml-aliases.properties";

    /** Klic (trida, modul, puvodni jmeno) -> aliasy v poradi ze souboru. */
    private static final Map<String, Set<Alias>> ALIASES = load();

    private XmlAliases() {
    }

    /**
     * Alias vlastnosti.
     */
    public static final class Alias {
        private final String name;
        private final boolean deprecated;

        Alias(String name, boolean deprecated) {
            this.name = name;
            this.deprecated = deprecated;
        }

        public String getName() {
            return name;
        }

        public boolean isDeprecated() {
            return deprecated;
        }

        @Override
        public String toString() {
            return deprecated ? "-" + name : name;
        }
    }

    /**
     * @return aliasy vlastnosti {@code propertyName} tridy {@code voClass} v modulu {@code modulKey}
     *         (i aliasy platne pro vsechny moduly); prazdna mnozina, kdyz zadne nema
     */
    public static Set<Alias> aliasesFor(Class<?> voClass, String modulKey, String propertyName) {
        Set<Alias> result = new LinkedHashSet<>();
        // Walks from the class up to, but not including, Object. At each level, module aliases
        // come before general ones, so subclass aliases precede superclass aliases. Alias defines
        // no equals, so aliases with the same name from different keys are all kept.
        for (Class<?> c = voClass; c != null && c != Object.class; c = c.getSuperclass()) {
            if (modulKey != null) {
                result.addAll(ALIASES.getOrDefault(key(c, modulKey, propertyName), Collections.emptySet()));
            }
            result.addAll(ALIASES.getOrDefault(key(c, null, propertyName), Collections.emptySet()));
        }
        return result;
    }

    /**
     * @return aliasy vlastnosti nebo relace bez ohledu na modul
     */
    public static Set<Alias> aliasesFor(Class<?> voClass, String propertyName) {
        return aliasesFor(voClass, null, propertyName);
    }

    /**
     * @return zda se ma puvodni jmeno vlastnosti nabizet: jen kdyz vlastnost nema platny alias
     */
    public static boolean shouldShowOriginalOf(Class<?> voClass, String modulKey, String propertyName) {
        // No aliases, or only deprecated ones, mean the original name is shown.
        for (Alias alias : aliasesFor(voClass, modulKey, propertyName)) {
            if (!alias.isDeprecated()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param aliasName jmeno, ktere muze byt aliasem
     * @return puvodni jmeno vlastnosti, jejimz aliasem {@code aliasName} je; null, kdyz alias neni
     */
    public static String originalOf(Class<?> voClass, String modulKey, String aliasName) {
        if (voClass == null || aliasName == null) {
            return null;
        }
        // The first match wins, subclass before superclass. Within one class, the key order
        // follows Properties.stringPropertyNames(), not the file.
        for (Class<?> c = voClass; c != null && c != Object.class; c = c.getSuperclass()) {
            String prefix = c.getSimpleName() + ".";
            String modulPrefix = modulKey != null ? c.getSimpleName() + "@" + modulKey + "." : null;
            for (Map.Entry<String, Set<Alias>> e : ALIASES.entrySet()) {
                String k = e.getKey();
                // Without a module, only module-independent keys match. With a module, keys for
                // other modules still do not match, because their prefix differs.
                boolean match = k.startsWith(prefix) || (modulPrefix != null && k.startsWith(modulPrefix));
                if (!match) {
                    continue;
                }
                for (Alias alias : e.getValue()) {
                    if (alias.getName().equals(aliasName)) {
                        return k.substring(k.indexOf('.') + 1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Puvodni jmeno relace {@code name} objektu {@code parent}.
     */
    public static String originalOf(WSValueObject parent, String name) {
        // Searches without a module, so only module-independent aliases of the relation are found.
        return parent == null ? null : originalOf(parent.getVoClass(), null, name);
    }

    /**
     * Puvodni jmeno relace {@code name} objektu {@code parent}; neni-li aliasem relace rodice, hleda
     * se mezi aliasy tridy {@code voClass} (value objekty relace).
     */
    public static String originalOf(WSValueObject parent, Class<?> voClass, String name) {
        String original = originalOf(parent, name);
        return original != null ? original : originalOf(voClass, null, name);
    }

    /**
     * @return jmeno {@code name} a vsechny jeho aliasy u objektu {@code parent}
     */
    public static String[] collectNamesFor(WSValueObject parent, String name) {
        List<String> names = new ArrayList<>();
        // The given name comes first, then every alias, including deprecated ones, so reading
        // accepts all of them.
        names.add(name);
        if (parent != null) {
            for (Alias alias : aliasesFor(parent.getVoClass(), name)) {
                names.add(alias.getName());
            }
        }
        return names.toArray(new String[0]);
    }

    private static String key(Class<?> voClass, String modulKey, String propertyName) {
        return voClass.getSimpleName() + (modulKey != null ? "@" + modulKey : "") + "." + propertyName;
    }

    private static Map<String, Set<Alias>> load() {
        Map<String, Set<Alias>> map = new LinkedHashMap<>();
        try (InputStream in = XmlAliases.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                LOG.warn("Tabulka aliasu {} chybi", RESOURCE);
                return map;
            }
            Properties p = new Properties();
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String k : p.stringPropertyNames()) {
                Set<Alias> aliases = new LinkedHashSet<>();
                for (String token : p.getProperty(k).split(",")) {
                    String t = token.trim();
                    // A leading "-" marks a deprecated alias that is still read. Empty tokens are
                    // skipped, so "a,,b" yields two aliases.
                    if (t.startsWith("-")) {
                        aliases.add(new Alias(t.substring(1), true));
                    } else if (!t.isEmpty()) {
                        aliases.add(new Alias(t, false));
                    }
                }
                // When a key appears twice in the file, Properties keeps only its last line.
                map.put(k, aliases);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Tabulku aliasu " + RESOURCE + " nelze nacist", e);
        }
        return map;
    }
}
