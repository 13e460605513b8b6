package cz.talretro.util.jdbc;

/**
 * Work done inside a transaction of a {@link TxManager} that returns a result.
 */
public interface TxManagerFunction<T> {

    /**
     * Its result is returned after a successful commit.
     */
    T execute(JdbcTemplate jdbc);
}
