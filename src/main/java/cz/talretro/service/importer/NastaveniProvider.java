package cz.talretro.service.importer;

import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.nast.Nastaveni;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Map;

/**
 * Nastaveni firmy podle dne pro import: nastaveni nactene pro den se drzi v mape a dalsi zaznamy
 * importu se stejnym dnem je uz necteni z databaze.
 */
public class NastaveniProvider {

    private final Map<LocalDate, Nastaveni> cache;

    /**
     * @param cache nastaveni podle dne; provider ji plni
     */
    public NastaveniProvider(Map<LocalDate, Nastaveni> cache) {
        this.cache = cache;
    }

    /**
     * @param den den
     * @param loader cteni nastaveni dne z databaze, kdyz pro den jeste nactene neni
     * @return nastaveni platne ten den
     */
    public Nastaveni getNastaveni(Calendar den, Loader loader) throws WSBusinessException {
        // The key is the calendar day in the JVM default zone, so 08:00 and 23:59 on one date
        // share a single entry. den must not be null.
        LocalDate day = den.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        Nastaveni nastaveni = cache.get(day);
        // A null result is cached as null, so get cannot tell it from a missing entry and the day
        // is loaded again on the next call.
        if (nastaveni == null) {
            // The loader receives the original Calendar, including its time, not the LocalDate
            // key.
            nastaveni = loader.load(den);
            cache.put(day, nastaveni);
        }
        return nastaveni;
    }

    /**
     * Cteni nastaveni dne z databaze.
     */
    @FunctionalInterface
    public interface Loader {

        Nastaveni load(Calendar den) throws WSBusinessException;
    }
}
