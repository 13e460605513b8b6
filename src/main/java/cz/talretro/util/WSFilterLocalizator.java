package cz.talretro.util;

import cz.talretro.config.WSBundle;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vypis filtru pro uzivatele: filtr se zjednodusi (vnorene skupiny AND v AND a OR v OR se slouci,
 * skupina s jedinym filtrem se nahradi timto filtrem, dvojita negace odpadne) a vypise jako WQL,
 * v nemz jsou jmena vlastnosti nahrazena jejich nazvy z bundlu (klic {@code beanKey.vlastnost};
 * bez prekladu zustane jmeno vlastnosti).
 */
public class WSFilterLocalizator {

    private final WSBundle bundle;
    private final String beanKey;

    public WSFilterLocalizator(WSBundle bundle, String beanKey) {
        this.bundle = bundle;
        this.beanKey = beanKey;
    }

    /**
     * @return zjednoduseny a lokalizovany text filtru; prazdny text pro null
     */
    public String optimizeAndLocalizeFilter(WSFilter filter) {
        if (filter == null) {
            return "";
        }
        return optimize(filter).toWql(property -> bundle.getLabelTitle(beanKey + "." + property, property));
    }

    private static WSFilter optimize(WSFilter filter) {
        if (filter instanceof WSFilters.NotFilter) {
            WSFilter inner = optimize(((WSFilters.NotFilter) filter).getFilter());
            return inner instanceof WSFilters.NotFilter ? ((WSFilters.NotFilter) inner).getFilter() : new WSFilters.NotFilter(inner);
        }
        if (!(filter instanceof WSFilters.GroupFilter)) {
            return filter;
        }
        WSFilters.GroupFilter group = (WSFilters.GroupFilter) filter;
        List<WSFilter> parts = new ArrayList<>();
        for (WSFilter child : group.getFilters()) {
            WSFilter optimized = optimize(child);
            if (optimized instanceof WSFilters.GroupFilter && ((WSFilters.GroupFilter) optimized).isAnd() == group.isAnd()) {
                parts.addAll(((WSFilters.GroupFilter) optimized).getFilters());
            } else {
                parts.add(optimized);
            }
        }
        return parts.size() == 1 ? parts.get(0) : new WSFilters.GroupFilter(group.isAnd(), parts);
    }
}
