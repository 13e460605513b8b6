package cz.talretro.stapler.export;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Rozhoduje, ktere odkazovane zaznamy a relace se zapisi cele (parametr {@code includes}).
 * Cesty se zadavaji od evidence, napr. {@code /faktura-vydana/polozkyFaktury} nebo
 * {@code /faktura-vydana/polozkyFaktury/cenik}; zapisovac je porovnava s cestou v dokumentu, ktera
 * zacina korenovym elementem {@value #ROOT}, tedy {@code talretro/faktura-vydana/polozkyFaktury}.
 * Cesta je zahrnuta, kdyz se shoduje s nekterou zadanou cestou nebo je jejim zacatkem (aby se
 * k hlubsi urovni dalo dojit).
 */
public class IncludePathMatcherImpl {

    /** Korenovy element dokumentu, od nejz se pocitaji cesty. */
    public static final String ROOT = "talretro";

    private final List<String> paths = new ArrayList<>();

    /**
     * @param includes zadane cesty; null pro zadne
     */
    public IncludePathMatcherImpl(Collection<String> includes) {
        this(includes, null, null);
    }

    /**
     * Cesty, ktere po doplneni korene zacinaji {@code prefix}, dostanou misto nej
     * {@code replacement}; napr. s {@code talretro/} a {@code talretro/result/content/} plati cesty
     * pro zaznam vlozeny do vysledku importu.
     *
     * @param includes zadane cesty; null pro zadne
     * @param prefix nahrazovany zacatek cesty; null pro zadny
     * @param replacement novy zacatek cesty
     */
    public IncludePathMatcherImpl(Collection<String> includes, String prefix, String replacement) {
        if (includes == null) {
            return;
        }
        for (String include : includes) {
            // Null and blank entries are skipped; with no entries left, nothing ever matches.
            if (include == null || include.trim().isEmpty()) {
                continue;
            }
            String path = include.trim();
            // Any number of leading and trailing slashes are stripped, so "
            // /faktura-vydana/polozkyFaktury/ " becomes talretro/faktura-vydana/polozkyFaktury.
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            path = ROOT + "/" + path;
            // The prefix is compared after the root is prepended, so it has to start with talretro
            // to match.
            if (prefix != null && path.startsWith(prefix)) {
                path = replacement + path.substring(prefix.length());
            }
            paths.add(path);
        }
    }

    /**
     * @param path cesta v dokumentu, napr. {@code talretro/faktura-vydana/firma}
     * @return zda se ma zaznam nebo relace na te ceste zapsat cela
     */
    public boolean matches(String path) {
        for (String include : paths) {
            // The slash keeps sibling names apart. Include talretro/a/b matches talretro/a and
            // talretro/a/b, but not talretro/ab or talretro/a/b/c.
            if (include.equals(path) || include.startsWith(path + "/")) {
                return true;
            }
        }
        return false;
    }
}
