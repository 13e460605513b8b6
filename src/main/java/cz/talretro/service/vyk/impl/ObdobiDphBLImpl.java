package cz.talretro.service.vyk.impl;

import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.Stat;

import java.util.Calendar;
import java.util.List;

/**
 * Vykaz DPH za zdanovaci obdobi (mesic, nebo ctvrtleti roku) a stat registrace k DPH: radky s datem
 * plneni {@code datDuzp} v obdobi a statem {@code statDph}.
 *
 * @param <T> trida radku vykazu
 */
public abstract class ObdobiDphBLImpl<T extends WSValueObject> extends VykazBLImpl<T> {

    private Integer rok;
    private Integer mesic;
    private Integer ctvrtleti;
    private Stat stat;

    protected ObdobiDphBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    public void setObdobiMesic(Integer rok, Integer mesic) {
        this.rok = rok;
        this.mesic = mesic;
        this.ctvrtleti = null;
    }

    public void setObdobiCtvrtleti(Integer rok, Integer ctvrtleti) {
        this.rok = rok;
        this.mesic = null;
        this.ctvrtleti = ctvrtleti;
    }

    /** @return rok obdobi; bez zadani aktualni rok */
    public Integer getRok() {
        // Evaluated on every call, so an unset year follows the current year.
        return rok != null ? rok : WSCalendarUtil.getActualCalendar().get(Calendar.YEAR);
    }

    public Integer getMesic() {
        return mesic;
    }

    public Integer getCtvrtleti() {
        return ctvrtleti;
    }

    protected Stat getStat() {
        return stat;
    }

    protected void setStat(Stat stat) {
        this.stat = stat;
    }

    /** @return prvni den obdobi; bez mesice i ctvrtleti cely rok */
    protected Calendar getZacatek() {
        Calendar cal = WSCalendarUtil.getActualCalendar();
        cal.clear();
        // Uses the same zero-based mapping: quarter 2 gives index 3 (April). If both are set, the
        // month takes precedence.
        int prvniMesic = mesic != null ? mesic - 1 : ctvrtleti != null ? (ctvrtleti - 1) * 3 : 0;
        cal.set(getRok(), prvniMesic, 1);
        return cal;
    }

    /** @return posledni okamzik obdobi */
    protected Calendar getKonec() {
        Calendar cal = getZacatek();
        cal.add(Calendar.MONTH, mesic != null ? 1 : ctvrtleti != null ? 3 : 12);
        // Ends one millisecond before the next period, for example 31 March 23:59:59.999 for
        // quarter 1. This includes datDuzp values with a time on the last day.
        cal.add(Calendar.MILLISECOND, -1);
        return cal;
    }

    @Override
    protected void addParametry(List<WSFilter> f) {
        f.add(mezi("datDuzp", getZacatek(), getKonec()));
        // Without a state, rows of all states are listed.
        if (stat != null) {
            f.add(WSFilters.eq("statDph.id", stat.getId()));
        }
    }
}
