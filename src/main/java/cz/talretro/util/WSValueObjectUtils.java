package cz.talretro.util;

import cz.talretro.vo.WSIdable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Operace nad seznamy hodnotovych objektu.
 */
public final class WSValueObjectUtils {

    private WSValueObjectUtils() {
    }

    /**
     * @return id objektu v poradi seznamu
     */
    public static List<Integer> getListOfVosIds(List<? extends WSIdable> vos) {
        List<Integer> ids = new ArrayList<>(vos.size());
        for (WSIdable vo : vos) {
            ids.add(vo.getId());
        }
        return ids;
    }

    /**
     * Seskupi objekty podle klice; skupiny i objekty v nich jsou v poradi seznamu, null je
     * platny klic.
     */
    public static <T, K> Map<K, List<T>> groupByKey(List<T> vos, WSValueObjectGetter<T, K> keyGetter) {
        Map<K, List<T>> groups = new LinkedHashMap<>();
        for (T vo : vos) {
            groups.computeIfAbsent(keyGetter.getValue(vo), k -> new ArrayList<>()).add(vo);
        }
        return groups;
    }
}
