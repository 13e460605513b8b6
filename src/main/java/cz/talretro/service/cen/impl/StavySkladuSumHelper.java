/*
 * Builds one summary group per stock card of a price-list item, keyed by warehouse code, with
 * stock, reserved and free quantity. createSumyInfo finds the accounting period covering today
 * through the BL of form 1005, reads the cards of form 7002 for the item in that period and turns
 * each card into a SumaceGroup.
 */
package cz.talretro.service.cen.impl;

import cz.talretro.api.SumaceGroup;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.service.nast.impl.UcetniObdobiBLImpl;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.vo.cen.CenikAbstract;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.skl.SkladKarta;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Souhrnne sumy stavu skladu jedne polozky ceniku po skladech: stav, vyhrazeno pozadavky na vydej
 * a volne mnozstvi na kartach aktualniho ucetniho obdobi.
 */
public class StavySkladuSumHelper {

    private final UctoBLImpl<?> cenikBL;
    private final CenikAbstract<?> cenik;

    public StavySkladuSumHelper(UctoBLImpl<?> cenikBL, CenikAbstract<?> cenik) {
        this.cenikBL = cenikBL;
        this.cenik = cenik;
    }

    public Collection<SumaceGroup> createSumyInfo() throws WSBusinessException {
        UcetniObdobi uo = ((UcetniObdobiBLImpl) cenikBL.getVoBL(1005)).findUcetniObdobiKDatu(WSCalendarUtil.getActualCalendar());
        List<SumaceGroup> skupiny = new ArrayList<>();
        // andSkipNulls drops the period filter when no period covers today, so then cards of all
        // periods are returned.
        for (Object o : cenikBL.getVoBL(7002).readTO(WSFilters.andSkipNulls(WSFilters.eq("cenik.id", cenik.getId()),
                uo != null ? WSFilters.eq("ucetObdobi", uo) : null))) {
            SkladKarta karta = (SkladKarta) o;
            Map<String, Object> sumy = new LinkedHashMap<>();
            sumy.put("stavMJ", karta.getStavMJ());
            sumy.put("pozadavkyMJ", karta.getPozadavkyMJ());
            // Free quantity never goes negative: stock 5 with 8 requested gives 0, not -3.
            sumy.put("volneMJ", karta.getStavMJ().subtract(karta.getPozadavkyMJ()).max(BigDecimal.ZERO));
            skupiny.add(new SumaceGroup(Collections.singletonMap("sklad", karta.getSklad().getKod()), sumy, 1));
        }
        return skupiny;
    }
}
