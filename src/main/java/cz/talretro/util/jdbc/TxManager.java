package cz.talretro.util.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs callbacks in a transaction on a connection: commits when the callback returns, rolls back
 * when it throws. The connection's auto-commit mode is restored afterwards.
 */
public final class TxManager {

    private static final Logger LOG = LoggerFactory.getLogger(TxManager.class);

    /**
     * The connection is obtained from here for each transaction and is never closed by this class.
     */
    private final Supplier<Connection> connectionSupplier;

    private TxManager(Supplier<Connection> connectionSupplier) {
        this.connectionSupplier = connectionSupplier;
    }

    /**
     * A manager for a connection that somebody else opens and closes.
     */
    public static TxManager onetime(Supplier<Connection> connectionSupplier) {
        return new TxManager(connectionSupplier);
    }

    public void doInTransaction(TxManagerAction action) {
        getInTransaction(jdbc -> {
            action.doInTransaction(jdbc);
            return null;
        });
    }

    public <T> T getInTransaction(TxManagerFunction<T> function) {
        // The supplier is called once per transaction.
        Connection connection = connectionSupplier.get();
        try {
            // The previous mode is saved so the finally block can restore it.
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                T result = function.execute(new JdbcTemplate(connection));
                connection.commit();
                return result;
            } catch (RuntimeException | Error e) {
                // A failed rollback is only logged, so the original exception still propagates.
                rollback(connection);
                throw e;
            } finally {
                // Runs after commit or rollback, so the caller gets the connection back in its
                // former mode.
                connection.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            // Failures of getAutoCommit, commit and the restore are rethrown unchecked.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static void rollback(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException e) {
            LOG.warn("Rollback failed", e);
        }
    }
}
