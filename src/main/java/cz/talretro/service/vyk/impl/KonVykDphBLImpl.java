package cz.talretro.service.vyk.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.vo.adr.Stat;
import cz.talretro.vo.vyk.KonVykDph;
import cz.talretro.vo.vyk.KonVykDphInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.PersistenceException;

import org.hibernate.query.Query;

/**
 * Business logika kontrolniho hlaseni (CZ) a kontrolniho vykazu (SK) DPH (formulare 24080, 24084):
 * radky dokladu za obdobi a stat registrace k DPH.
 */
public class KonVykDphBLImpl extends ObdobiDphBLImpl<KonVykDph> {

    /** Nejvetsi delka cisla dokladu ve slovenskem kontrolnim vykazu. */
    static final int MAX_DELKA_CIS_DOKL_SK = 32;

    private boolean showNuloveRadky;
    private boolean showPrilisDlouheCisDosSk;
    private KonVykDphInfo info;
    private Double sumB3;

    public KonVykDphBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    public Stat getStatLegislativa() {
        return getStat();
    }

    public void setStatLegislativa(Stat stat) {
        setStat(stat);
    }

    public boolean isShowNuloveRadky() {
        return showNuloveRadky;
    }

    /**
     * @param show i radky dokladu, ktere se do zadneho oddilu nezaradily
     */
    public void setShowNuloveRadky(Boolean show) {
        // null counts as false.
        showNuloveRadky = Boolean.TRUE.equals(show);
    }

    /**
     * @param show i slovenske doklady s cislem delsim, nez vykaz pripousti
     */
    public void setShowPrilisDlouheCisDosSk(Boolean show) {
        showPrilisDlouheCisDosSk = Boolean.TRUE.equals(show);
    }

    public KonVykDphInfo getInfo() {
        return info;
    }

    public void setInfo(KonVykDphInfo info) {
        this.info = info;
    }

    /**
     * @param sumB3 dan oddilu B3, ktera nahradi jednotlive radky oddilu jednim souhrnnym
     */
    public void setSumB3(double sumB3) {
        // Once set, readAll replaces all B3 rows with one row carrying this tax.
        this.sumB3 = sumB3;
    }

    /**
     * @return dan vsech radku oddilu B3 obdobi
     */
    public double sumDphCelkemSkB3() throws WSDaoException {
        // Reads raw rows, so the sum ignores the length filter and a set B3 total.
        double sum = 0;
        for (KonVykDph radek : readRadky()) {
            if ("B3".equals(radek.getOddil())) {
                sum += radek.getDan();
            }
        }
        return sum;
    }

    /**
     * Radky obdobi; u SK bez dokladu s prilis dlouhym cislem (neni-li pozadano jinak) a s oddilem B3
     * jako jednim radkem, je-li nastaven jeho soucet.
     */
    @Override
    public List<KonVykDph> readAll() throws WSDaoException {
        List<KonVykDph> data = readRadky();
        // Without a state the rows are handled as CZ.
        boolean sk = getStat() != null && "SK".equals(getStat().getKod());
        if (sk && !showPrilisDlouheCisDosSk) {
            // Rows without a document number are kept; only numbers over 32 characters are
            // dropped.
            data.removeIf(r -> r.getCisDokl() != null && r.getCisDokl().length() > MAX_DELKA_CIS_DOKL_SK);
        }
        if (sumB3 != null) {
            // The base is summed from the rows left after the length filter, but the tax comes
            // from sumB3: B3 rows with base 100 and 200 and sumB3 50 give one B3 row 300/50.
            double zaklad = 0;
            for (KonVykDph r : data) {
                zaklad += "B3".equals(r.getOddil()) ? r.getZaklad() : 0;
            }
            // Removal must follow the summing; the summary row is appended at the end.
            data.removeIf(r -> "B3".equals(r.getOddil()));
            data.add(new KonVykDph("B3", zaklad, sumB3));
        }
        return data;
    }

    /**
     * Radky dani podle filtru evidence; dotaz jde vzdy na radky {@link KonVykDph}, i kdyz je
     * evidenci hlavicka hlaseni (formular 24084).
     */
    private List<KonVykDph> readRadky() throws WSDaoException {
        Map<String, Object> params = new HashMap<>();
        WSFilter filter = getAllFilters();
        // toHql fills params while building the text, so it must run before the parameters are
        // bound.
        String hql = "select o from " + KonVykDph.class.getName() + " o"
                + (filter == null ? "" : " where " + filter.toHql(p -> "o." + p, params));
        try {
            Query<KonVykDph> query = session().createQuery(hql, KonVykDph.class);
            params.forEach(query::setParameter);
            return query.list();
        } catch (PersistenceException | IllegalArgumentException e) {
            throw new WSDaoException("Dotaz " + hql + " selhal", e);
        }
    }

    /**
     * @return radky zpracovane pro hlaseni (souhrnne oddily sectene)
     */
    public List<KonVykDph> refreshData() throws WSDaoException {
        return new KonVykDphHelper(this).zpracujPolozky(readAll(), getStatLegislativa(), showNuloveRadky);
    }
}
