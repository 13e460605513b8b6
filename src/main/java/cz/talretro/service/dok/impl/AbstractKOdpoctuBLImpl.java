package cz.talretro.service.dok.impl;

import java.util.List;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.service.util.DphCalculatorUtil;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.dok.DoklFak;

/**
 * Zaklad evidenci pocitanych z jedne faktury (odpocty zaloh, stav e-faktury): radky se pocitaji z faktury, ke ktere je
 * business logika vazana ({@link #setDoklad}); evidence nema filtry ani vlastni razeni.
 *
 * @param <T> radek evidence
 */
public abstract class AbstractKOdpoctuBLImpl<T extends WSValueObject> extends UctoBLImpl<T> {

    /** Formular fakturacnich dokladu bez omezeni na modul. */
    protected static final int FORM_DOKL_FAK = 30054;

    /**
     * This stays null until setDoklad is called. Subclasses then return no rows.
     */
    private DoklFak doklad;
    private DoklFakBLImpl doklFakBL;

    protected AbstractKOdpoctuBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @param doklFakBL business logika faktury; {@code null} = fakturacni doklady vsech modulu
     */
    public void setDoklad(DoklFak doklad, DoklFakBLImpl doklFakBL) {
        this.doklad = doklad;
        this.doklFakBL = doklFakBL;
    }

    public DoklFak getDoklad() {
        return doklad;
    }

    protected DoklFakBLImpl getDoklFakBL() {
        // Without a bound business logic, the all-modules invoice form is used.
        return doklFakBL != null ? doklFakBL : (DoklFakBLImpl) getVoBL(FORM_DOKL_FAK);
    }

    /**
     * @return radky evidence pro fakturu; bez faktury zadne
     */
    protected abstract List<T> radky() throws WSDaoException;

    /**
     * @return castky dokladu v jeho mene (cizi mena, kdyz doklad v cizi mene je)
     */
    protected DphCalculatorUtil.MultiDphCalculator castky(DoklFak d) throws WSDaoException {
        DphCalculatorUtil util = getDoklFakBL().createDphCalculator(d);
        // Foreign-currency amounts are used only when the document has a currency that the project
        // treats as foreign. Otherwise the base-currency amounts are used.
        return d.getMena() != null && getUctoProject().isCiziMena(d.getMena().getKod()) ? util.getMultiDphCalcProCiziMenu() : util.getMultiDphCalcProZaklMenu();
    }

    @Override
    public T findByPk(int id) throws WSDaoException {
        // Rows are recomputed on every call. An id that matches no row gives null.
        for (T row : radky()) {
            if (row.getId() == id) {
                return row;
            }
        }
        return null;
    }

    @Override
    public List<T> readTO(WSFilter filter) throws WSDaoException {
        // The filter is ignored, because rows come only from the bound invoice.
        return radky();
    }

    @Override
    public List<T> readAll() throws WSDaoException {
        return radky();
    }

    @Override
    public List<T> readPage(int from, int count) throws WSDaoException {
        List<T> rows = radky();
        // A negative count means up to the end. With 4 rows, from 3 and count 5 gives subList(3,
        // 4). From 10 and count 2 gives an empty list, because the start is clamped to the end.
        int to = count < 0 ? rows.size() : Math.min(rows.size(), from + count);
        return rows.subList(Math.min(from, to), to);
    }

    @Override
    public int readRowCount() throws WSDaoException {
        return radky().size();
    }

    @Override
    public int readRowCount(WSFilter filter) throws WSDaoException {
        // The filter is ignored here as well, so the count always equals readAll().size().
        return radky().size();
    }
}
