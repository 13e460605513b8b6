package cz.talretro.util.jdbc;

/**
 * Work done inside a transaction of a {@link TxManager} that returns nothing.
 */
public interface TxManagerAction {

    /**
     * Runs inside the transaction; throwing an unchecked exception rolls it back.
     */
    void doInTransaction(JdbcTemplate jdbc);
}
