/*
 * Lists the stock balance per price list as of a date, optionally for one warehouse. Once
 * setParameters has set a date, all three read methods build rows in memory from
 * SkladKartaBLImpl.spoctiStavy. Without a date, they use the inherited view reads. Paging and
 * counting each recompute the full list.
 */
package cz.talretro.service.skl.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.WSViewBLImpl;
import cz.talretro.vo.cen.Cenik;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.skl.StavSkladu;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Business logika stavu skladu k datu (formular 7040): po {@link #setParameters(Calendar, Bsp)}
 * vypisuje za kazdy cenik stav skladu (prijmy minus vydeje) k datu.
 */
public class StavSkladuBLImpl extends WSViewBLImpl<StavSkladu> {

    /**
     * Null until setParameters is called, which keeps the inherited reads.
     */
    private Calendar datum;
    private Bsp sklad;

    public StavSkladuBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo, 6003, "cenik");
    }

    public void setParameters(Calendar datum, Bsp sklad) {
        this.datum = datum;
        this.sklad = sklad;
    }

    @Override
    public List<StavSkladu> readAll() throws WSDaoException {
        if (datum == null) {
            return super.readAll();
        }
        Map<String, BigDecimal> stavy = ((SkladKartaBLImpl) getVoBL(7002)).spoctiStavy(datum, sklad);
        List<StavSkladu> radky = new ArrayList<>();
        for (Map.Entry<String, BigDecimal> e : stavy.entrySet()) {
            // Only the price-list id before the colon is used. With no warehouse chosen, one price
            // list held on two warehouses yields two rows, both with a null warehouse.
            Cenik cenik = session().load(Cenik.class, Integer.valueOf(e.getKey().substring(0, e.getKey().indexOf(':'))));
            radky.add(new StavSkladu(cenik, sklad, e.getValue()));
        }
        radky.sort(Comparator.comparing(StavSkladu::getId));
        return radky;
    }

    @Override
    public List<StavSkladu> readPage(int from, int count) throws WSDaoException {
        if (datum == null) {
            return super.readPage(from, count);
        }
        List<StavSkladu> all = readAll();
        // Bounds are clamped to the list size, and a negative count means up to the end, e.g. 25
        // rows from 20 with count 10 gives rows 20 to 24.
        return new ArrayList<>(all.subList(Math.min(from, all.size()), count < 0 ? all.size() : Math.min(from + count, all.size())));
    }

    @Override
    public int readRowCount() throws WSDaoException {
        return datum == null ? super.readRowCount() : readAll().size();
    }
}
