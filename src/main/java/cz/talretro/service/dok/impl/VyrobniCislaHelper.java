/*
 * Reads the serial numbers attached to one document item through the business layer of form 7010,
 * which it gets from the item business layer passed in. The flag decides whether the filter
 * matches the receiving item reference or the issuing one.
 */
package cz.talretro.service.dok.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.skl.VyrobniCislo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Vyrobni cisla polozek dokladu.
 */
public class VyrobniCislaHelper {

    private static final int FORM_VYROBNI_CISLO = 7010;

    private final PolDoklBLImpl polDoklBL;

    public VyrobniCislaHelper(PolDoklBLImpl polDoklBL) {
        this.polDoklBL = polDoklBL;
    }

    /**
     * @param prijata vyrobni cisla, ktera polozka prijala; jinak ta, ktera vydala
     * @return vyrobni cisla polozky
     */
    @SuppressWarnings("unchecked")
    public Set<VyrobniCislo> getVyrobniCisla(WSIdable polozka, boolean prijata) throws WSDaoException {
        WSValueObjectBL<?> bl = polDoklBL.getVoBL(FORM_VYROBNI_CISLO);
        List<VyrobniCislo> cisla = (List<VyrobniCislo>) bl.readTO(
                WSFilters.eq((prijata ? "polDoklPrijem" : "polDoklVydej") + ".id", polozka.getId()));
        // Wrapping the list in a LinkedHashSet keeps the order that readTO returned and drops
        // entries that are equal under VyrobniCislo's equals.
        return new LinkedHashSet<>(cisla);
    }
}
