package cz.talretro.service.vyk.impl;

import java.util.Calendar;
import java.util.List;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.DokladAbstract;
import cz.talretro.vo.vyk.PoSplatnosti;

/**
 * Spolecny zaklad prehledu neuhrazenych dokladu po splatnosti pro opravu DPH: vybrany rok a mesic
 * nebo ctvrtleti urcuji obdobi, ve kterem se doklady posuzuji. Radky se pocitaji z faktur
 * prijatych a zavazku; id radku je id dokladu.
 *
 * @param <T> radek prehledu
 */
public abstract class NeuhrazenePoSplatnostiAbstractBLImpl<T extends PoSplatnosti> extends UctoBLImpl<T> {

    /** Pocet mesicu po splatnosti, po kterych se dan opravuje. */
    protected static final int MESICU_PO_SPLATNOSTI = 6;
    private static final int FORM_DOKL_FAK = 30054;
    private static final int[] BEZ_ROZMEZI = {};

    /**
     * Set to the current year once, when the instance is created. Later calls do not refresh it.
     */
    private int selectedYear = WSCalendarUtil.getActualCalendar().get(Calendar.YEAR);
    private Integer selectedMonth;
    private Integer selectedQuarter;
    private Calendar datOd;
    private Calendar datDo;
    private WSFilter dokladyFilter;

    protected NeuhrazenePoSplatnostiAbstractBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    public void setSelectedYear(int year) {
        selectedYear = year;
    }

    /**
     * Month and quarter exclude each other. Setting one clears the other, so at most one of them
     * is ever set.
     */
    public void setSelectedMonth(int month) {
        selectedMonth = month;
        selectedQuarter = null;
    }

    public void setSelectedQuarter(int quarter) {
        selectedQuarter = quarter;
        selectedMonth = null;
    }

    /**
     * Obdobi z vybraneho roku a mesice, nebo ctvrtleti; bez obou cely rok.
     */
    public void calculateDates() throws WSBusinessException {
        // Only the ranges are checked. A null month and a null quarter are valid and mean the
        // whole year.
        if (selectedMonth != null && (selectedMonth < 1 || selectedMonth > 12)) {
            throw new WSBusinessException(getMessage("neuhrPoSplatnostiMesic", "Měsíc musí být od 1 do 12."));
        }
        if (selectedQuarter != null && (selectedQuarter < 1 || selectedQuarter > 4)) {
            throw new WSBusinessException(getMessage("neuhrPoSplatnostiCtvrtleti", "Čtvrtletí musí být od 1 do 4."));
        }
        datOd = obdobiOd(selectedYear, selectedMonth, selectedQuarter);
        datDo = obdobiDo(selectedYear, selectedMonth, selectedQuarter);
    }

    /**
     * Prvni den obdobi zadaneho mesicem, ctvrtletim nebo jen rokem (mesic a ctvrtleti smi byt
     * {@code null}).
     */
    public static Calendar obdobiOd(Integer rok, Integer mesic, Integer ctvrtleti) {
        // Calendar months are zero-based. Month 3 gives index 2, and quarter 3 gives index 6
        // (July). If both are set, the month wins.
        return obdobiOd(rok, mesic != null ? mesic - 1 : ctvrtleti != null ? (ctvrtleti - 1) * 3 : 0);
    }

    /**
     * Posledni den obdobi zadaneho mesicem, ctvrtletim nebo jen rokem.
     */
    public static Calendar obdobiDo(Integer rok, Integer mesic, Integer ctvrtleti) {
        Calendar c = obdobiOd(rok, mesic, ctvrtleti);
        // Adds the period length, then steps back one day. Quarter 1 runs from 1 January to 31
        // March.
        c.add(Calendar.MONTH, mesic != null ? 1 : ctvrtleti != null ? 3 : 12);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c;
    }

    private static Calendar obdobiOd(int rok, int mesic) {
        Calendar c = WSCalendarUtil.getActualCalendar();
        // clear() drops the current time of day, so the period starts at midnight.
        c.clear();
        c.set(rok, mesic, 1);
        return c;
    }

    /**
     * Sestavi podminku vyberu dokladu z vybraneho obdobi.
     */
    public void rebuildParameters() {
        datOd = obdobiOd(selectedYear, selectedMonth, selectedQuarter);
        datDo = obdobiDo(selectedYear, selectedMonth, selectedQuarter);
        // The filter is cached. Call this again after changing the year, month or quarter, or
        // podminka keeps using the old filter.
        dokladyFilter = createDokladyFilter(datOd, datDo);
    }

    /**
     * @return podminka dokladu (fakturacnich), ktere do prehledu za obdobi patri
     */
    protected abstract WSFilter createDokladyFilter(Calendar od, Calendar dokdy);

    /**
     * @return den o {@link #MESICU_PO_SPLATNOSTI} mesicu drive
     */
    protected static Calendar predSplatnosti(Calendar den) {
        // Works on a copy, so the caller's calendar is unchanged. Month arithmetic clamps the day:
        // 31 March minus six months is 30 September.
        Calendar c = (Calendar) den.clone();
        c.add(Calendar.MONTH, -MESICU_PO_SPLATNOSTI);
        return c;
    }

    @Override
    public T findByPk(int id) throws WSDaoException {
        List<T> rows = radky(WSFilters.eq("id", id), 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public List<T> readTO(WSFilter filter) throws WSDaoException {
        return radky(filter, 0, -1);
    }

    @Override
    public List<T> readAll() throws WSDaoException {
        return radky(null, 0, -1);
    }

    @Override
    public List<T> readPage(int from, int count) throws WSDaoException {
        // Paging happens after the in-memory check, so every page reads all matching documents.
        return radky(null, from, count);
    }

    @Override
    public int readRowCount() throws WSDaoException {
        // Rows are dropped in memory by patriDoPrehledu, so the count must come from the filtered
        // list, not from a database count.
        return radky(null, 0, -1).size();
    }

    @Override
    public int readRowCount(WSFilter filter) throws WSDaoException {
        return radky(filter, 0, -1).size();
    }

    @SuppressWarnings("unchecked")
    private List<T> radky(WSFilter filter, int from, int count) throws WSDaoException {
        List<DokladAbstract> doklady = doklady().readTO(podminka(filter));
        // Removes documents the filter cannot exclude. from and count are applied only after this.
        doklady.removeIf(d -> !patriDoPrehledu((DoklFak) d));
        // Days after the due date are counted to the period's last day, and no range limits are
        // passed.
        return (List<T>) PoSplatnostiBLImpl.radky(doklady, from, count, datDo, BEZ_ROZMEZI);
    }

    /**
     * @return doklad vybrany podminkou do prehledu opravdu patri (podminka, kterou filtr nevyjadri)
     */
    protected boolean patriDoPrehledu(DoklFak doklad) {
        return true;
    }

    private WSFilter podminka(WSFilter filter) {
        // Built lazily on the first read.
        if (dokladyFilter == null) {
            rebuildParameters();
        }
        return WSFilters.andSkipNulls(dokladyFilter, getSecondaryFilters(), filter);
    }

    private DokladBLImpl doklady() {
        return (DokladBLImpl) getVoBL(FORM_DOKL_FAK);
    }
}
