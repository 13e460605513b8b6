package cz.talretro.util.jdbc;

/**
 * Decides whether a mapped row is kept in a query result.
 */
public interface RecordFilter<T> {

    /**
     * Called once per mapped row; false drops the row from the result.
     */
    boolean accept(T record);
}
