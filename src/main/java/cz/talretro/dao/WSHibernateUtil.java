package cz.talretro.dao;

import cz.talretro.sql.ChangeLogServiceManager;
import cz.talretro.util.jdbc.TxManager;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.hibernate.MappingException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.spi.SessionFactoryOptions;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.hibernate.tool.schema.TargetType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hibernate access of the program. The default util serves the current company database with the
 * settings of the Hibernate configuration file {@value #CONFIG_FILE} on the classpath (PostgreSQL,
 * c3p0 pool); system properties {@code hibernate.connection.*} (url, username, password) give the
 * connection settings that the file leaves out. When its session factory is built, the database
 * gets the change log's schema ({@link ChangeLogServiceManager#createSchema()}).
 */
public class WSHibernateUtil {

    private static final Logger LOG = LoggerFactory.getLogger(WSHibernateUtil.class);

    static final String CONFIG_FILE = "/hibernate.cfg.xml";

    private static final String CONNECTION_PROPERTY_PREFIX = "hibernate.connection.";

    /**
     * The map is static, so all utils share it. The value stays on a pooled thread until it is set
     * again.
     */
    private static final ThreadLocal<String> CURRENT_DATABASE = new ThreadLocal<>();

    private static WSHibernateUtil defaultUtil;

    /**
     * The field is volatile so the unlocked reads see a fully built factory. It is assigned only
     * after schema creation succeeds.
     */
    private volatile SessionFactory sessionFactory;

    private final Map<String, String> connectionSettings = new HashMap<>();

    private final ThreadLocal<Session> currentSession = new ThreadLocal<>();

    private boolean useMultiplexingConnProvider;

    private StandardServiceRegistry serviceRegistry;

    private Metadata metadata;

    /**
     * Holds the databases whose schema update has already run. A null current database is stored
     * as "null".
     */
    private final Set<String> updatedDatabases = ConcurrentHashMap.newKeySet();

    public static synchronized WSHibernateUtil getDefaultHibernateUtil() {
        if (defaultUtil == null) {
            defaultUtil = new WSHibernateUtil();
        }
        return defaultUtil;
    }

    public static synchronized boolean existsDefaultHibernateUtil() {
        return defaultUtil != null;
    }

    /**
     * Creates the default util; an empty url, username or password is taken from the
     * configuration file or the system properties.
     */
    public static synchronized WSHibernateUtil createDefaultHibernateUtil(String url, String username, String password) {
        // This replaces any existing default util. Sessions opened through the previous one are
        // not closed here.
        defaultUtil = new WSHibernateUtil();
        String[][] settings = {{"url", url}, {"username", username}, {"password", password}};
        for (String[] setting : settings) {
            // Null or empty values leave the key unset, so the configuration file or a system
            // property supplies it.
            if (setting[1] != null && !setting[1].isEmpty()) {
                defaultUtil.connectionSettings.put(CONNECTION_PROPERTY_PREFIX + setting[0], setting[1]);
            }
        }
        return defaultUtil;
    }

    /**
     * Sets the company database whose connections the sessions of this thread get (with the
     * multiplexing connection provider); null for the database of the configured url.
     */
    public static void setCurrentDatabase(String dbName) {
        CURRENT_DATABASE.set(dbName);
    }

    public static String getCurrentDatabase() {
        return CURRENT_DATABASE.get();
    }

    /**
     * @param use true = the connections go to the current company database of the thread
     *            ({@link MultiplexingConnectionProvider}); set before the session factory is built
     */
    public void setUseMultiplexingConnProvider(boolean use) {
        this.useMultiplexingConnProvider = use;
    }

    public URL getConfigFileUrl() {
        URL url = WSHibernateUtil.class.getResource(CONFIG_FILE);
        if (url == null) {
            throw new IllegalStateException(CONFIG_FILE + " not found on the classpath");
        }
        return url;
    }

    /**
     * @return the session factory, null while it is not built yet
     */
    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public synchronized void buildSessionFactory() {
        if (sessionFactory != null) {
            return;
        }
        StandardServiceRegistryBuilder builder = new StandardServiceRegistryBuilder().configure(getConfigFileUrl());
        // Settings are applied in order: explicit arguments, then the provider class, then system
        // properties. The arguments and the file therefore win over system properties.
        connectionSettings.forEach(builder::applySetting);
        if (useMultiplexingConnProvider) {
            builder.applySetting("hibernate.connection.provider_class", MultiplexingConnectionProvider.class.getName());
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            // A system property fills only a key that neither the file nor the explicit settings
            // gave.
            if (key.startsWith(CONNECTION_PROPERTY_PREFIX) && !builder.getSettings().containsKey(key)) {
                builder.applySetting(key, System.getProperty(key));
            }
        }
        LOG.info("Building the session factory for {}", builder.getSettings().get("hibernate.connection.url"));
        serviceRegistry = builder.build();
        metadata = new MetadataSources(serviceRegistry).buildMetadata();
        SessionFactory factory = metadata.buildSessionFactory();
        // The schema is created before the factory is published. If that fails, the factory is
        // closed and the field stays null, so the next call builds again.
        try (Session session = factory.openSession()) {
            session.doWork(connection -> TxManager.onetime(() -> connection)
                    .doInTransaction(jdbc -> new ChangeLogServiceManager(jdbc.connection).createSchema()));
        } catch (RuntimeException e) {
            factory.close();
            throw e;
        }
        sessionFactory = factory;
    }

    /**
     * The tables of the value objects are created and updated by Hibernate's schema update, once
     * for each database that this thread's sessions reach.
     */
    private void updateSchemaOfCurrentDatabase() {
        // add returns false for a database already seen, so the schema update runs once per
        // database for this util.
        if (updatedDatabases.add(String.valueOf(CURRENT_DATABASE.get()))) {
            new SchemaUpdate().execute(EnumSet.of(TargetType.DATABASE), metadata, serviceRegistry);
        }
    }

    /**
     * Opens a session; it is the current session of the thread until it is closed.
     */
    public Session openSession() {
        // buildSessionFactory is synchronized and checks again, so concurrent first calls build
        // only one factory.
        if (sessionFactory == null) {
            buildSessionFactory();
        }
        updateSchemaOfCurrentDatabase();
        Session session = sessionFactory.openSession();
        // Only the latest session of the thread is remembered. Opening another session replaces it
        // as current without closing it.
        currentSession.set(session);
        return session;
    }

    public void closeSession(Session session) {
        if (session != null && session.isOpen()) {
            session.close();
        }
        // The identity check keeps a newer current session when an older session is closed.
        if (currentSession.get() == session) {
            currentSession.remove();
        }
    }

    /**
     * Closes the session that this thread opened last and left open.
     */
    public void closeCurrentSession() {
        closeSession(currentSession.get());
    }

    /**
     * Opens a session and checks that its database answers.
     *
     * @throws WSDaoRTException when it does not
     */
    public void testConnection() {
        openSession().doWork(connection -> {
            // isValid takes its timeout in seconds. The session opened here stays the thread's
            // current session until closeCurrentSession.
            if (!connection.isValid(10)) {
                throw new WSDaoRTException("Database connection is not valid", null);
            }
        });
    }

    public boolean isSecondLevelCacheEnabled() {
        return sessionFactoryOptions().isSecondLevelCacheEnabled();
    }

    public boolean isQueryCacheEnabled() {
        return sessionFactoryOptions().isQueryCacheEnabled();
    }

    private SessionFactoryOptions sessionFactoryOptions() {
        if (sessionFactory == null) {
            buildSessionFactory();
        }
        // Like getDataSource and getClassMapping, this builds the factory on first use.
        return sessionFactory.unwrap(SessionFactoryImplementor.class).getSessionFactoryOptions();
    }

    /**
     * @return the pooled connections of the company database that the session factory uses (the
     *         workflow engine keeps its tables there)
     */
    public DataSource getDataSource() {
        if (sessionFactory == null) {
            buildSessionFactory();
        }
        // With the multiplexing provider, this is the pool of the thread's current database at the
        // time of the call.
        return sessionFactory.unwrap(SessionFactoryImplementor.class).getServiceRegistry()
                .getService(ConnectionProvider.class).unwrap(DataSource.class);
    }

    /**
     * How Hibernate maps a value object class: key "entity" gives its table.
     *
     * @return null when the class is not mapped
     */
    public Map<String, String> getClassMapping(String className) {
        if (sessionFactory == null) {
            buildSessionFactory();
        }
        EntityPersister persister;
        try {
            persister = sessionFactory.unwrap(SessionFactoryImplementor.class).getMetamodel().entityPersister(className);
        } catch (MappingException e) {
            return null;
        }
        if (!(persister instanceof AbstractEntityPersister)) {
            return null;
        }
        return Collections.singletonMap("entity", ((AbstractEntityPersister) persister).getTableName());
    }
}
