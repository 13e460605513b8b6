/*
 * Builds a per-firm summary from the firm's non-cancelled invoices of two modules and stores
 * count, total and unpaid sum as named values in a SouhrnInfo. getSouhrnInfo calls souhrn once for
 * issued and once for received invoices; each call checks read privilege, opens its own BL from
 * the factory and puts three keys prefixed with the given name.
 */
package cz.talretro.service.adr.impl;

import cz.talretro.WSProject;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBLFactory;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.SouhrnInfo;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.dok.DoklFak;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Souhrnne udaje firmy adresare: pocet, soucet a neuhrazena cast jejich nestornovanych faktur
 * vydanych a prijatych (v mene tuzemska).
 */
public final class SouhrnInfoHelper {

    private SouhrnInfoHelper() {
    }

    /**
     * @return hodnoty {@code fakturyVydane.pocet}, {@code fakturyVydane.celkem},
     *         {@code fakturyVydane.neuhrazeno} a tytez pro {@code fakturyPrijate}; faktury, ktere
     *         uzivatel nesmi cist, se nepocitaji
     */
    public static SouhrnInfo getSouhrnInfo(WSProject project, Adresar adresar) throws WSBusinessException {
        SouhrnInfo info = new SouhrnInfo();
        souhrn(info, project, adresar, 8002, "FAV", "fakturyVydane");
        souhrn(info, project, adresar, 11002, "FAP", "fakturyPrijate");
        return info;
    }

    @SuppressWarnings("unchecked")
    private static void souhrn(SouhrnInfo info, WSProject project, Adresar adresar, int formId, String modul,
            String nazev) throws WSBusinessException {
        // Without read privilege the three keys of this module are not put at all, so callers see
        // absent keys rather than zeros.
        if (!project.hasReadPrivilege(formId)) {
            return;
        }
        int pocet = 0;
        BigDecimal celkem = BigDecimal.ZERO;
        BigDecimal neuhrazeno = BigDecimal.ZERO;
        // The BL is opened in try-with-resources, so it is closed after the loop even when reading
        // throws.
        try (WSValueObjectBL<DoklFak> bl = (WSValueObjectBL<DoklFak>) WSBLFactory.createBL(formId, project)) {
            for (DoklFak f : bl.readTO(WSFilters.and(WSFilters.eq("firma", adresar), WSFilters.eq("modul", modul),
                    WSFilters.eq("storno", false)))) {
                pocet++;
                celkem = celkem.add(BigDecimal.valueOf(f.getSumCelkem()));
                // Each invoice adds getSumCelkem minus getJuhSum, computed as double before
                // becoming BigDecimal; e.g. 1210.0 and 1000.0 add 210.0.
                neuhrazeno = neuhrazeno.add(BigDecimal.valueOf(f.getSumCelkem() - f.getJuhSum()));
            }
        }
        info.put(nazev + ".pocet", pocet);
        // Rounding half-up to two places happens only when storing, so a sum of 0.125 is stored as
        // 0.13.
        info.put(nazev + ".celkem", celkem.setScale(2, RoundingMode.HALF_UP));
        info.put(nazev + ".neuhrazeno", neuhrazeno.setScale(2, RoundingMode.HALF_UP));
    }
}
