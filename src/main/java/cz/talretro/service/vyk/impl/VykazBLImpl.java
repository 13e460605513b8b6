package cz.talretro.service.vyk.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessRTException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.ucto.Ucet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Business logika ucetniho vykazu: parametry vykazu (obdobi, ucty, strediska ...) drzi v polich a
 * {@link #rebuildParameters()} z nich sestavi filtr evidence.
 *
 * @param <T> trida radku vykazu
 */
public abstract class VykazBLImpl<T extends WSValueObject> extends UctoBLImpl<T> {

    /**
     * The whole parameter filter is kept under this one key, so each rebuild replaces the previous
     * one.
     */
    private static final String PARAMETRY = "#parametry";

    protected VykazBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Prida filtry z aktualnich parametru vykazu.
     */
    protected abstract void addParametry(List<WSFilter> filtry);

    /**
     * Sestavi filtr evidence znovu z aktualnich parametru.
     */
    public void rebuildParameters() {
        // The list is built new each time, so filters from an earlier rebuild never pile up.
        List<WSFilter> filtry = new ArrayList<>();
        addParametry(filtry);
        // Subclasses may add null, as returned by in and mezi for no restriction; andSkipNulls
        // drops those entries.
        putPropertyFilter(PARAMETRY, WSFilters.andSkipNulls(filtry.toArray(new WSFilter[0])));
    }

    /**
     * @return filtr "vlastnost je jeden z objektu"; null pro null pole (bez omezeni)
     */
    protected static WSFilter in(String property, WSValueObject[] vos) {
        // A null array means no restriction. An empty array is handled differently below.
        if (vos == null) {
            return null;
        }
        List<Integer> ids = new ArrayList<>();
        for (WSValueObject vo : vos) {
            ids.add(vo.getId());
        }
        // An empty, non-null selection gives a filter on id -1 instead of an empty in-list, so it
        // does not fall back to no restriction.
        return ids.isEmpty() ? WSFilters.eq("id", -1) : WSFilters.in(property + ".id", ids);
    }

    /**
     * @return filtr rozsahu od-do; chybejici mez neomezuje
     */
    protected static WSFilter mezi(String property, Object od, Object doHodnoty) {
        // Either bound may be null. With both null only nulls reach andSkipNulls.
        return WSFilters.andSkipNulls(od == null ? null : WSFilters.ge(property, od),
                doHodnoty == null ? null : WSFilters.le(property, doHodnoty));
    }

    /**
     * Ucty vykazu: ucty odpovidajici textovemu filtru (kody oddelene carkou, strednikem nebo mezerou,
     * kod s hvezdickou na konci je zacatek kodu) a vybrane ucty, omezene na {@code omezeni}.
     *
     * @return null, kdyz ucty nic neomezuje
     */
    protected Ucet[] vyberUcty(String filtr, Ucet[] ucty, Ucet[] omezeni) {
        // Text made only of whitespace counts as no filter.
        boolean maFiltr = filtr != null && !filtr.trim().isEmpty();
        boolean maUcty = ucty != null && ucty.length > 0;
        if (!maFiltr && !maUcty) {
            // With no text and no selection, the restriction itself is returned, and it may be
            // null.
            return omezeni;
        }
        // Selected accounts come first in their given order, then matches in read order. The set
        // drops duplicates by Ucet equality.
        Set<Ucet> vybrane = new LinkedHashSet<>();
        if (maUcty) {
            vybrane.addAll(Arrays.asList(ucty));
        }
        if (maFiltr) {
            try {
                for (Object o : getVoBL(2001).readAll()) {
                    Ucet ucet = (Ucet) o;
                    // For example, "311*; 321" matches codes starting with 311 and the exact code
                    // 321. A lone "*" has an empty prefix and so matches every account.
                    for (String kod : filtr.trim().split("[,;\\s]+")) {
                        if (kod.endsWith("*") ? String.valueOf(ucet.getKod()).startsWith(kod.substring(0, kod.length() - 1))
                                : kod.equals(ucet.getKod())) {
                            vybrane.add(ucet);
                        }
                    }
                }
            } catch (WSDaoException e) {
                throw new WSBusinessRTException(e);
            }
        }
        // The restriction is compared by id, not by object equality.
        if (omezeni != null) {
            Set<Integer> povolene = new LinkedHashSet<>();
            for (Ucet ucet : omezeni) {
                povolene.add(ucet.getId());
            }
            vybrane.removeIf(ucet -> !povolene.contains(ucet.getId()));
        }
        // Text that matches nothing gives an empty array, not null, so in() then selects no rows.
        return vybrane.toArray(new Ucet[0]);
    }

    /**
     * @return kopie kalendare s casem na zacatku dne
     */
    protected static Calendar zacatekDne(Calendar den) {
        // The clone leaves the caller's calendar unchanged and keeps its time zone.
        Calendar cal = (Calendar) den.clone();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
