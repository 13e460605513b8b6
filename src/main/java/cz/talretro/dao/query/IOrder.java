package cz.talretro.dao.query;

import java.util.function.Function;

/**
 * Razeni vysledku dotazu.
 */
public interface IOrder {

    /**
     * Polozka klauzule HQL {@code order by}, napr. {@code "o.kod asc"}.
     *
     * @param paths cesta HQL k vlastnosti (i pres vazby, napr. {@code "firma.kod"})
     */
    String toHql(Function<String, String> paths);
}
