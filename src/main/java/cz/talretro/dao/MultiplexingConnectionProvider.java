/*
 * Hands Hibernate JDBC connections from one c3p0 pool per database name, choosing the pool by the
 * thread's current database from WSHibernateUtil and falling back to the database named at the end
 * of the configured URL. configure must run before the first getConnection, because every pool is
 * built from the URL prefix, credentials and size it stores. A pool is created on its first
 * request and sets up the change log schema on one connection, and it is closed and not kept if
 * that fails. stop closes every pool and empties the map.
 */
package cz.talretro.dao;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import cz.talretro.sql.ChangeLogServiceManager;
import cz.talretro.util.jdbc.TxManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.service.UnknownUnwrapTypeException;
import org.hibernate.service.spi.Configurable;
import org.hibernate.service.spi.Stoppable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spojeni Hibernate do databaze aktualni firmy vlakna ({@link WSHibernateUtil#setCurrentDatabase}):
 * jeden pool c3p0 na databazi serveru z {@code hibernate.connection.url}; bez aktualni firmy
 * databaze teto URL. Databaze dostane pri otevreni sveho poolu schema zmen
 * ({@link ChangeLogServiceManager#createSchema()}).
 */
public class MultiplexingConnectionProvider implements ConnectionProvider, Configurable, Stoppable {

    private static final Logger LOG = LoggerFactory.getLogger(MultiplexingConnectionProvider.class);

    /**
     * Keyed by database name; ConcurrentHashMap.computeIfAbsent runs the creation at most once per
     * key, so concurrent first requests for one database share a single pool.
     */
    private final Map<String, ComboPooledDataSource> pools = new ConcurrentHashMap<>();
    private String urlPrefix;
    private String defaultDatabase;
    private String username;
    private String password;
    private int maxSize;

    @Override
    public void configure(Map configurationValues) {
        String url = (String) configurationValues.get("hibernate.connection.url");
        int slash = url.lastIndexOf('/');
        urlPrefix = url.substring(0, slash + 1);
        defaultDatabase = url.substring(slash + 1);
        username = (String) configurationValues.get("hibernate.connection.username");
        password = (String) configurationValues.get("hibernate.connection.password");
        Object max = configurationValues.get("hibernate.c3p0.max_size");
        // Pool size falls back to 20 when hibernate.c3p0.max_size is absent; a non-numeric value
        // throws NumberFormatException here.
        maxSize = max != null ? Integer.parseInt(max.toString()) : 20;
    }

    private ComboPooledDataSource pool() {
        String db = WSHibernateUtil.getCurrentDatabase();
        // A null current database is replaced by defaultDatabase before the lookup, as
        // ConcurrentHashMap does not accept null keys.
        return pools.computeIfAbsent(db != null ? db : defaultDatabase, this::createPool);
    }

    private ComboPooledDataSource createPool(String db) {
        LOG.info("Opening Hibernate connection pool for database '{}'", db);
        ComboPooledDataSource ds = new ComboPooledDataSource();
        ds.setDataSourceName("hibernate-" + db);
        ds.setJdbcUrl(urlPrefix + db);
        ds.setUser(username);
        ds.setPassword(password);
        ds.setMinPoolSize(1);
        ds.setMaxPoolSize(maxSize);
        // Taking one connection at once checks that the database answers and creates the change
        // log schema in its own transaction before Hibernate uses the pool.
        try (Connection con = ds.getConnection()) {
            TxManager.onetime(() -> con).doInTransaction(jdbc -> new ChangeLogServiceManager(jdbc.connection).createSchema());
        } catch (SQLException | RuntimeException e) {
            // The pool is closed so its connections are released; since the exception leaves
            // computeIfAbsent, no entry is stored and the next request for this database tries
            // again.
            ds.close();
            throw new WSDaoRTException("Database '" + db + "' cannot be opened: " + e.getMessage(), e);
        }
        return ds;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return pool().getConnection();
    }

    @Override
    public void closeConnection(Connection conn) throws SQLException {
        conn.close();
    }

    @Override
    public boolean supportsAggressiveRelease() {
        return false;
    }

    @Override
    public boolean isUnwrappableAs(Class unwrapType) {
        // Besides this class and its supertypes, DataSource is supported, and unwrap then returns
        // the pool of the thread's current database.
        return unwrapType.isAssignableFrom(getClass()) || DataSource.class.equals(unwrapType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> unwrapType) {
        if (DataSource.class.equals(unwrapType)) {
            return (T) pool();
        }
        if (unwrapType.isAssignableFrom(getClass())) {
            return (T) this;
        }
        throw new UnknownUnwrapTypeException(unwrapType);
    }

    @Override
    public void stop() {
        pools.values().forEach(ComboPooledDataSource::close);
        pools.clear();
    }
}
