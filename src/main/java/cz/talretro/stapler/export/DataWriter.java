package cz.talretro.stapler.export;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;

/**
 * Proudovy zapisovac stromu objektu, ktery ridi exporter: objekty (elementy) s vlastnostmi,
 * atributy a seznamy (relace). Stejny sled volani dava XML, JSON nebo CSV podle potomka.
 * <p>
 * Dokument zacina prvnim zapisem a konci volanim {@link #close()}. Seznam ma jmeno (obal, v XML
 * element kolem polozek) a jmeno polozky; bez jmena seznamu se polozky zapisuji primo do rodice.
 * Zapisovac si vede cestu v dokumentu (jmena objektu a pojmenovanych seznamu od korene, polozky
 * pojmenovaneho seznamu cestu neprodluzuji), podle ktere {@link #isIncluded(String)} rozhoduje o
 * parametru {@code includes}.
 */
public abstract class DataWriter {

    /** Uroven dokumentu: otevreny objekt nebo seznam. */
    protected static final class Level {
        /** Zda jde o seznam. */
        public final boolean array;
        /** Jmeno objektu nebo seznamu (muze byt null). */
        public final String name;
        /** Jmeno polozek seznamu (muze byt null). */
        public final String itemName;
        /** Zda uroven prodluzuje cestu. */
        final boolean inPath;
        /** Pocet zapsanych clenu (hodnot, objektu, seznamu) v teto urovni. */
        public int count;

        Level(boolean array, String name, String itemName, boolean inPath) {
            this.array = array;
            this.name = name;
            this.itemName = itemName;
            this.inPath = inPath;
        }
    }

    private final XmlExportUrlResolver urlResolver;
    private IncludePathMatcherImpl includePathMatcher;
    /**
     * The top of the deque (peek, push, pop) is the innermost open level; the bottom is the
     * document root.
     */
    private final Deque<Level> levels = new ArrayDeque<>();

    protected DataWriter(XmlExportUrlResolver urlResolver, IncludePathMatcherImpl includePathMatcher) {
        this.urlResolver = urlResolver;
        // Without a matcher, one with no paths is used, so isIncluded always returns false.
        this.includePathMatcher = includePathMatcher != null ? includePathMatcher : new IncludePathMatcherImpl(null);
    }

    /** Adresy zaznamu pro odkazy; muze byt null. */
    public XmlExportUrlResolver getUrlResolver() {
        return urlResolver;
    }

    /**
     * Nastavi nove cesty {@code includes}; cesty zacinajici {@code prefix} dostanou misto nej
     * {@code replacement} (viz {@link IncludePathMatcherImpl}).
     */
    public void updateIncludePathMatcher(Collection<String> includes, String prefix, String replacement) {
        this.includePathMatcher = new IncludePathMatcherImpl(includes, prefix, replacement);
    }

    /**
     * @param name jmeno vlastnosti nebo relace v aktualnim objektu
     * @return zda se ma odkazovany zaznam (relace) zapsat cely podle parametru {@code includes}
     */
    public boolean isIncluded(String name) {
        String path = getPath();
        // Before the root is written the path is empty, so the name alone is matched, with no
        // leading slash.
        return includePathMatcher.matches(path.isEmpty() ? name : path + "/" + name);
    }

    /**
     * @return cesta aktualniho mista v dokumentu, napr. {@code talretro/faktura-vydana}; prazdna
     *         pred zapisem korene
     */
    public String getPath() {
        StringBuilder sb = new StringBuilder();
        // Descending order walks from the root inward, giving e.g.
        // talretro/faktura-vydana/polozkyFaktury.
        Iterator<Level> it = levels.descendingIterator();
        while (it.hasNext()) {
            Level level = it.next();
            if (level.inPath) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(level.name);
            }
        }
        return sb.toString();
    }

    /** Zacne objekt (element) daneho jmena. */
    public void startObject(String name) throws IOException {
        Level parent = levels.peek();
        // Items of a named list do not extend the path, because the list name already stands
        // there. Items of an unnamed list do, their object name taking the list's place. Unnamed
        // objects never extend it.
        boolean inPath = name != null && (parent == null || !parent.array || parent.name == null);
        // Order matters: the subclass sees the parent as the innermost level, and sees its count
        // before this member is added. JSONDataWriter relies on that count to decide on a
        // separating comma.
        doStartObject(name, parent);
        countMember(parent);
        levels.push(new Level(false, name, null, inPath));
    }

    /** Ukonci posledni zacaty objekt. */
    public void endObject() throws IOException {
        // The level is popped before doEndObject, so getDepth() there no longer includes the
        // closed object. A mismatched end throws before the subclass writes anything.
        Level level = pop(false);
        doEndObject(level);
    }

    /**
     * Zacne seznam.
     *
     * @param name jmeno seznamu; null, kdyz se polozky zapisuji primo do rodice
     * @param itemName jmeno polozek; muze byt null, kdyz je dava exporter pri {@link #startObject}
     */
    public void startArray(String name, String itemName) throws IOException {
        startArray(name, itemName, null);
    }

    /**
     * Zacne seznam s atributy (napr. {@code insertable} u relace).
     *
     * @param attributes atributy seznamu; null nebo prazdne pro zadne
     */
    public void startArray(String name, String itemName, Map<String, ?> attributes) throws IOException {
        Level parent = levels.peek();
        doStartArray(name, itemName, attributes, parent);
        countMember(parent);
        // A list extends the path only when it has a name.
        levels.push(new Level(true, name, itemName, name != null));
    }

    /** Ukonci posledni zacaty seznam. */
    public void endArray() throws IOException {
        Level level = pop(true);
        doEndArray(level);
    }

    /**
     * Zapise hodnotu vlastnosti. Hodnota muze byt retezec, cislo, logicka hodnota, datum nebo null;
     * ostatni se zapisi svym {@code toString()}.
     *
     * @param name jmeno vlastnosti; v seznamu muze byt null, pak plati jmeno polozek
     */
    public void value(String name, Object value) throws IOException {
        value(name, value, null);
    }

    /**
     * Zapise hodnotu vlastnosti s atributy (napr. {@code ref} a {@code showAs} u odkazu).
     */
    public void value(String name, Object value, Map<String, ?> attributes) throws IOException {
        Level parent = levels.peek();
        // A nameless value takes the item name of the innermost level. Only lists have one, so at
        // the root or directly in an object the name stays null.
        if (name == null && parent != null) {
            name = parent.itemName;
        }
        doValue(name, value, attributes, parent);
        // Counted after the subclass has written it, as for objects and lists.
        countMember(parent);
    }

    /** Zapise atribut prave zacateho objektu; null se nezapise. */
    public void writeAttribute(String name, Object value) throws IOException {
        // Attributes are not counted as members here. A null value writes nothing in any format.
        if (value != null) {
            doAttribute(name, value, levels.peek());
        }
    }

    /** Zapise komentar (jen formaty, ktere komentare maji). */
    public void comment(String text) throws IOException {
    }

    /** Ukonci dokument a vypise vse, co zustalo ve vyrovnavaci pameti. */
    public abstract void close() throws IOException;

    /** Pocet otevrenych urovni. */
    protected int getDepth() {
        return levels.size();
    }

    protected abstract void doStartObject(String name, Level parent) throws IOException;

    protected abstract void doEndObject(Level level) throws IOException;

    protected abstract void doStartArray(String name, String itemName, Map<String, ?> attributes, Level parent) throws IOException;

    protected abstract void doEndArray(Level level) throws IOException;

    protected abstract void doValue(String name, Object value, Map<String, ?> attributes, Level parent) throws IOException;

    protected abstract void doAttribute(String name, Object value, Level current) throws IOException;

    private static void countMember(Level parent) {
        if (parent != null) {
            parent.count++;
        }
    }

    private Level pop(boolean array) {
        Level level = levels.peek();
        if (level == null || level.array != array) {
            throw new IllegalStateException((array ? "endArray" : "endObject") + " bez odpovidajiciho zacatku, cesta: " + getPath());
        }
        return levels.pop();
    }

    /**
     * Textova podoba hodnoty: cisla bez exponentu, datum bez casu jako {@code yyyy-MM-dd}, datum
     * s casem v ISO 8601 s posunem casove zony, ostatni {@code toString()}.
     */
    protected static String format(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        // Goes through toString rather than doubleValue, so a Float keeps its short form: 0.1f
        // gives 0.1, not 0.10000000149011612. Similarly, 1.0E10 becomes 10000000000. NaN and
        // infinities cannot become a BigDecimal, so they stay as toString gives them.
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return value.toString();
            }
            return new BigDecimal(value.toString()).toPlainString();
        }
        // java.sql.Date and java.sql.Time extend java.util.Date, so they must be tested before it.
        // java.sql.Timestamp, also a Date, falls through to the full date-time form with
        // milliseconds.
        if (value instanceof java.sql.Date) {
            // SimpleDateFormat is not thread-safe. A new instance per call keeps this static
            // method usable from several threads.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof java.sql.Time) {
            return new SimpleDateFormat("HH:mm:ss").format((Date) value);
        }
        if (value instanceof Date) {
            // Formatted in the JVM default time zone; XXX gives e.g. +01:00, or Z for UTC.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format((Date) value);
        }
        if (value instanceof Calendar) {
            Calendar cal = (Calendar) value;
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            // A Calendar is written in its own time zone, not the default one.
            f.setTimeZone(cal.getTimeZone());
            return f.format(cal.getTime());
        }
        return value.toString();
    }
}
