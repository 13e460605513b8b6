package cz.talretro.net.server.database;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain JDBC connections to the databases of the server's PostgreSQL: one c3p0 pool per
 * database, opened on first use.
 */
public class ServerDbConnManager {

    /**
     * One pool per database name. A pool is created on the first request for that database and
     * stays open until close().
     */
    private static final Logger LOG = LoggerFactory.getLogger(ServerDbConnManager.class);

    private final String jdbcUrlPrefix;
    private final String username;
    private final String password;

    private final Map<String, ComboPooledDataSource> pools = new ConcurrentHashMap<>();

    /**
     * @param jdbcUrlPrefix URL of the server up to the database name, e.g.
     *        "jdbc:postgresql://127.0.0.1:5433/"
     * @param username database user
     * @param password its password
     */
    public ServerDbConnManager(String jdbcUrlPrefix, String username, String password) {
        this.jdbcUrlPrefix = jdbcUrlPrefix;
        this.username = username;
        this.password = password;
    }

    /**
     * @param dbNazev name of the database
     * @return a pooled connection to it; the caller closes it
     */
    public Connection getJDBCConnection(String dbNazev) throws SQLException {
        // computeIfAbsent creates at most one pool per name, even when several threads ask for a
        // new database at once.
        return pools.computeIfAbsent(dbNazev, this::createPool).getConnection();
    }

    private ComboPooledDataSource createPool(String dbNazev) {
        LOG.debug("Opening connection pool for database '{}'", dbNazev);
        ComboPooledDataSource ds = new ComboPooledDataSource();
        ds.setDataSourceName(dbNazev);
        ds.setJdbcUrl(jdbcUrlPrefix + dbNazev);
        ds.setUser(username);
        ds.setPassword(password);
        ds.setMinPoolSize(1);
        // Each database has at least 1 and at most 10 connections. Once all 10 are in use, a
        // caller waits for one to be returned.
        ds.setMaxPoolSize(10);
        return ds;
    }

    /**
     * Closes all pools (server shutdown).
     */
    public void close() {
        pools.values().forEach(ComboPooledDataSource::close);
        pools.clear();
    }
}
