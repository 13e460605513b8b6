/*
 * Supplies company contexts, localized texts, bundles, resources and Hibernate and c3p0 statistics
 * to the server, and runs two pieces of one-time setup lazily. The persistence kernel setup runs
 * before any company context is created, and the module setup runs when the minimum password size
 * is first requested. Each setup has its own static volatile flag and its own lock, so the two are
 * independent and each body runs at most once per class loader once it completes. The statistics
 * methods read the default WSHibernateUtil's session factory and the global C3P0Registry, so they
 * reflect state created by the kernel setup or elsewhere.
 */
package cz.talretro.server;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.PooledDataSource;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.CompanyContextFactory;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.changes.ChangesHelper;
import cz.talretro.api.changes.HooksHelper;
import cz.talretro.config.WSBundle;
import cz.talretro.config.WSColumnsBundle;
import cz.talretro.dao.WSHibernateUtil;
import cz.talretro.server.changes.ChangesHelperImpl;
import cz.talretro.server.changes.HooksHelperImpl;
import cz.talretro.service.MajetekModulInitializer;
import cz.talretro.service.MzdyModulInitializer;
import cz.talretro.service.UctoBundleAccessorImpl;
import cz.talretro.service.UctoModulInitializer;
import cz.talretro.vo.DatabaseInfo;

import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.time.StopWatch;
import org.hibernate.SessionFactory;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalreTroCompanyFactory implements CompanyContextFactory {

    private static final Logger LOG = LoggerFactory.getLogger(TalreTroCompanyFactory.class);

    private static final Object KERNEL_INITIALIZATION_LOCK = new Object();

    private static final Object MODULES_INITIALIZATION_LOCK = new Object();

    /**
     * Volatile so the unsynchronized fast-path read sees the value written inside the lock by
     * another thread.
     */
    private static volatile boolean kernelAlreadyInitialized = false;

    private static volatile boolean modulesAlreadyInitialized = false;

    public void ensurePersistenceKernelInitialized() {

        // Double-checked locking: the cheap read skips the lock once setup is done, and the second
        // check inside the lock stops a thread that waited on the lock from repeating the work.
        if(kernelAlreadyInitialized) return;
        synchronized (KERNEL_INITIALIZATION_LOCK) {
            if(kernelAlreadyInitialized) return;

            // Timing is only measured when debug logging is on, so sw stays null otherwise and the
            // later log line is skipped.
            StopWatch sw = null;
            if(LOG.isDebugEnabled()) {
                LOG.debug("Persistence kernel initialization starting...");
                sw = new StopWatch();
                sw.start();
            }

            try {
                // A default util created earlier by other code is left untouched and not tested
                // again.
                if (!WSHibernateUtil.existsDefaultHibernateUtil()) {
                    WSHibernateUtil hibUtil = WSHibernateUtil.createDefaultHibernateUtil("", "", "");
                    URL configFileUrl = hibUtil.getConfigFileUrl();
                    // configuration is read from a config file
                    LOG.info(String.format("Hibernate will be configured from %s", configFileUrl));
                    // The provider flag is set before the connection test, and the session opened
                    // by the test is closed right after so it is not left open.
                    hibUtil.setUseMultiplexingConnProvider(true);
                    hibUtil.testConnection();
                    hibUtil.closeCurrentSession();

                    // Enabled caching is only logged as an error; setup still continues and
                    // completes.
                    if(hibUtil.isSecondLevelCacheEnabled() || hibUtil.isQueryCacheEnabled()) {
                        LOG.error("2nd-level cache or query cache enabled on server, this is WRONG!");
                    }
                }
            } catch (RuntimeException e) {
                // The RuntimeException is logged and not rethrown, so control reaches the flag
                // assignment below and later calls do not attempt setup again.
                LOG.error("Persistence kernel initialization failed:", e);
            }

            if(sw != null)
                LOG.debug(String.format("Persistence kernel initialization took: %s ms", sw.getTime()));

            kernelAlreadyInitialized = true;
        }
    }

    public void ensureModulesInitialized() {

        // Same double-checked pattern as the kernel setup, but with no catch: if an initializer
        // throws, the flag stays false and the next call starts the whole sequence again.
        if(modulesAlreadyInitialized) return;
        synchronized (MODULES_INITIALIZATION_LOCK) {
            if(modulesAlreadyInitialized) return;

            StopWatch sw = null;
            if(LOG.isDebugEnabled()) {
                LOG.debug("Modules initialization started...");
                sw = new StopWatch();
                sw.start();
            }

            // The three module initializers run in this fixed order, followed by the column bundle
            // loader.
            UctoModulInitializer.initialize(false);
            MajetekModulInitializer.initialize();
            MzdyModulInitializer.initialize();

            WSColumnsBundle.runLoaderThread();

            if(sw != null) {
                sw.stop();
                LOG.debug(String.format("Modules initialization took: %s ms", sw.getTime()));
            }

            modulesAlreadyInitialized = true;
        }
    }

    public CompanyContext createCompanyContext(ServerConfiguration serverConfiguration, String companyId, DatabaseInfo companyDi, String instanceId) {
        // The kernel is ensured before the context is constructed, so every context is created
        // after the persistence setup has been attempted.
        this.ensurePersistenceKernelInitialized();
        return new CompanyContextImpl(companyId, companyDi, instanceId);
    }

    public int getPasswordMinimumSize() {
        // Module setup is triggered as a side effect of this call; the returned size is the
        // constant 5.
        this.ensureModulesInitialized();
        return 5;
    }

    public String getText(String langCode, String group, String msg, Object... args) {
        return getTextStatic(langCode, group, msg, args);
    }

    public static String getTextStatic(String langCode, String group, String msg, Object... args) {
        LOG.trace("getTextStatic(langCode={}, group={}, msg={}, args={})", langCode, group, msg, args);

        // Groups are matched case-insensitively and the first match wins; an unknown or null group
        // falls back to index 4, because equalsIgnoreCase(null) is false.
        int groupId = 4; // default group if group not found
        for (int i = 0; i < WSBundle.GROUPS.length; i++) {
            if (WSBundle.GROUPS[i].equalsIgnoreCase(group)) {
                groupId = i;
                break;
            }
        }

        return WSBundle.getBundle(langCode).getTitle(groupId, msg, false, args);
    }

    public BundleAccessor getBundleAccessor(Locale locale) {
        LOG.debug("getBundleAccessor(locale={})", locale);
        return new UctoBundleAccessorImpl(WSBundle.getBundle(locale));
    }

    public InputStream getResource(String path) {
        // Class.getResourceAsStream resolves a path without a leading "/" relative to this class's
        // package and returns null when nothing is found.
        return getClass().getResourceAsStream(path);
    }

	public Object getStatistics() {
		WSHibernateUtil hibernateUtil = WSHibernateUtil.getDefaultHibernateUtil();
		// The session factory is built on demand, so statistics can be read before any session has
		// been used.
		if (hibernateUtil.getSessionFactory() == null) {
			hibernateUtil.buildSessionFactory();
		}
		return hibernateUtil.getSessionFactory().getStatistics();
	}

	public ChangesHelper getChangesHelper() {
		return ChangesHelperImpl.INSTANCE;
	}
	
	public HooksHelper getHooksHelper() {
		return HooksHelperImpl.INSTANCE;
	}

	public String getC3P0Statistics() {
		try {
			StringBuilder str = new StringBuilder();

            // A null provider is appended as the text "null".
            str.append("ConnectionProvider: ").append(getConnectionProvider()).append("\n");

			Set<PooledDataSource> set = C3P0Registry.getPooledDataSources();
			for (PooledDataSource pds : set) {
				// Each registered pool is cast to ComboPooledDataSource to reach its configuration
				// getters, while the connection counts come from the PooledDataSource interface.
				ComboPooledDataSource cpds = (ComboPooledDataSource) pds;
				str.append(pds.getDataSourceName()).append("\n");
				str.append("========= ").append(cpds.getJdbcUrl()).append("\n");
				str.append("Users: ").append(Arrays.toString(pds.getAllUsers().toArray())).append("\n");
				str.append("NumConnectionsAllUsers: ").append(pds.getNumConnectionsAllUsers()).append("\n");
				str.append("NumBusyConnectionsAllUsers: ").append(pds.getNumBusyConnectionsAllUsers()).append("\n");
				str.append("NumUnclosedOrphanedConnectionsAllUsers: ").append(pds.getNumUnclosedOrphanedConnectionsAllUsers()).append("\n");
				str.append("NumIdleConnectionsAllUsers: ").append(pds.getNumIdleConnectionsAllUsers()).append("\n");
				str.append("ThreadPoolSize: ").append(pds.getThreadPoolSize()).append("\n");
				str.append("AcquireIncrement: ").append(cpds.getAcquireIncrement()).append("\n");
				str.append("InitialPoolSize: ").append(cpds.getInitialPoolSize()).append("\n");
				str.append("AcquireRetryAttempts: ").append(cpds.getAcquireRetryAttempts()).append("\n");
				str.append("IdleConnectionTestPeriod: ").append(cpds.getIdleConnectionTestPeriod()).append("\n");
				str.append("CheckoutTimeout: ").append(cpds.getCheckoutTimeout()).append("\n");
				str.append("MaxConnectionAge: ").append(cpds.getMaxConnectionAge()).append("\n");
				str.append("MaxIdleTime: ").append(cpds.getMaxIdleTime()).append("\n");
				str.append("MinPoolSize: ").append(cpds.getMinPoolSize()).append("\n");
				str.append("MaxPoolSize: ").append(cpds.getMaxPoolSize()).append("\n");
				str.append("AutomaticTestTable: ").append(cpds.getAutomaticTestTable()).append("\n");
			}
			return str.toString();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

    private ConnectionProvider getConnectionProvider() {
        SessionFactory sessionFactory = WSHibernateUtil.getDefaultHibernateUtil().getSessionFactory();
        // A null session factory also fails instanceof, so the method returns null in that case
        // too.
        if (sessionFactory instanceof SessionFactoryImplementor) {
            SessionFactoryImplementor sessionFactoryImplementor = (SessionFactoryImplementor) sessionFactory;
            return sessionFactoryImplementor.getServiceRegistry().getService(ConnectionProvider.class);
        }
        return null;
    }
}
