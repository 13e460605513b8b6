package cz.talretro.service.w.impl;

import cz.talretro.vo.w.Dotaz;
import cz.talretro.vo.w.DotazParam;

/**
 * Priprava dotazu ke spusteni: hodnoty parametru se ukladaji do dotazu
 * ({@link Dotaz#getHodnotyParametru()}), odkud je cte pohled na vysledek dotazu.
 */
public final class DotazViewHelper {

    private DotazViewHelper() {
    }

    /**
     * Nastavi hodnotu parametru s jednou hodnotou; {@code null} = parametr bez hodnoty.
     */
    public static void fillParam(Dotaz dotaz, DotazParam param, Object value) {
        // Keyed by parameter code; filling the same code again replaces the earlier value.
        dotaz.getHodnotyParametru().put(param.getKod(), value);
    }

    /**
     * Nastavi hodnoty parametru s vice hodnotami (mohutnost N).
     */
    public static void fillParam(Dotaz dotaz, DotazParam param, Object[] values) {
        // The array is copied, so later changes to the caller's array do not reach the query.
        // values must not be null.
        dotaz.getHodnotyParametru().put(param.getKod(), values.clone());
    }
}
