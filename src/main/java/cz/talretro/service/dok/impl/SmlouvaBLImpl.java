package cz.talretro.service.dok.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.dok.Smlouva;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Business logika smluv (odberatelskych i dodavatelskych podle formulare).
 */
public class SmlouvaBLImpl extends UctoBLImpl<Smlouva> {

    public SmlouvaBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @return cislo formulare evidence
     */
    public int getFormId() {
        return getFormInfo().getId();
    }

    /**
     * Prida filtr k vedlejsim filtrum evidence.
     */
    public void putSecondaryFilter(WSFilter filter) {
        // Rebuilds the whole list from the current secondary filters plus the new one, then sets
        // it back.
        setSecondaryFilters(Arrays.asList(WSFilters.retainNonNullFilters(getSecondaryFilters(), filter)));
    }

    /**
     * Hodnoty vlastnosti vsech smluv evidence (podle filtru a razeni evidence).
     *
     * @return pro jednu vlastnost jeji hodnoty, pro vice vlastnosti pole hodnot v poradi vlastnosti
     */
    @SuppressWarnings("unchecked")
    public List<?> readAll(String[] properties) throws WSDaoException {
        VoAccessor accessor = (VoAccessor) createAccessor();
        List<Object> rows = new ArrayList<>();
        // Rows keep the order of readAll(), i.e. the filter and sorting of the evidence.
        for (Smlouva smlouva : readAll()) {
            Object[] row = new Object[properties.length];
            for (int i = 0; i < properties.length; i++) {
                row[i] = accessor.getValue(smlouva, properties[i]);
            }
            // With one property the row collapses to its value: {"kod"} gives [k1, k2],
            // {"kod","nazev"} gives [[k1, n1], [k2, n2]].
            rows.add(properties.length == 1 ? row[0] : row);
        }
        return rows;
    }
}
