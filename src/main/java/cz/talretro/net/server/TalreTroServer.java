/*
 * Starts the server from a properties file: it sets up logging, derives the database connection
 * settings, registers the main components in FlexiContainer in dependency order, creates and opens
 * the listed companies, and then serves the REST API through Jetty on the loopback address.
 * Companies are handled in two passes: the first creates missing databases, and the second, which
 * runs after the first admin exists, finishes their set-up and opens them. The fields jetty,
 * watcher and connManager are filled by start and read by stop. The shutdown hook calls stop, so
 * stop has to cope with any of them still being null.
 */
package cz.talretro.net.server;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import cz.talretro.api.ApiHelper;
import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.SmtpAuthenticator;
import cz.talretro.api.SmtpConf;
import cz.talretro.api.einvoicing.EInvoicingGateway;
import cz.talretro.api.objectstore.ObjectStoreConfig;
import cz.talretro.dao.WSHibernateUtil;
import cz.talretro.logging.LoggingConfiguratorSingleton;
import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.net.connector.TalreTroConnector;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.events.DbDataChangesWatcher;
import cz.talretro.net.server.objectstore.ObjectStore;
import cz.talretro.net.server.services.AdminResource;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.CompanyResource;
import cz.talretro.net.server.services.RequestContextCleaner;
import cz.talretro.net.server.services.RestExceptionMapper;
import cz.talretro.net.server.services.WorkflowRestServlet;
import cz.talretro.server.AdminHelperImpl;
import cz.talretro.server.TalreTroCompanyFactory;
import cz.talretro.server.einvoicing.EInvoicingGatewayImpl;
import cz.talretro.server.objectstore.ObjectStoreFactory;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.CompanyInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.UserInfoWithPassword;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server program: {@code TalreTroServer <config file>}. Reads the server configuration (a
 * properties file, see {@code server.properties.example}), opens the central database and the
 * configured companies (creating those that do not exist yet), registers the main components in {@link FlexiContainer} and serves the
 * REST API on 127.0.0.1. Database keys that the file leaves out are taken from the PostgreSQL
 * environment variables (PGHOST, PGPORT, PGUSER, PGPASSWORD, PGDATABASE).
 */
public final class TalreTroServer {

    private static final Logger LOG = LoggerFactory.getLogger(TalreTroServer.class);

    /**
     * Loaded once in main; start and the helpers only read it.
     */
    private final Properties config;

    /**
     * Stays null until start reaches it; stop skips a null field, so it also works after a start
     * that failed partway.
     */
    private Server jetty;
    private DbDataChangesWatcher watcher;
    private ServerDbConnManager connManager;

    public TalreTroServer(Properties config) {
        this.config = config;
    }

    public static void main(String[] args) throws Exception {
        // A wrong argument count exits with status 2 before anything is opened.
        if (args.length != 1) {
            System.err.println("Usage: TalreTroServer <config file>");
            System.exit(2);
        }
        Properties config = new Properties();
        // A Reader is used so the file is read as UTF-8 rather than the ISO-8859-1 that
        // Properties.load uses for byte streams.
        try (Reader in = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            config.load(in);
        }
        TalreTroServer server = new TalreTroServer(config);
        // The hook is registered before start, so whatever start opened is released even if start
        // later throws.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "TalreTroServer-shutdown"));
        server.start();
        // Blocks the main thread until Jetty stops, which keeps the JVM alive while the server is
        // running.
        server.jetty.join();
    }

    /**
     * Starts everything; returns when the HTTP server listens.
     */
    public void start() throws Exception {
        // Loading the class is what registers the server's logging delegate; without this line,
        // configure keeps the default Log4j2 setup and only logs a warning.
        Class.forName("cz.talretro.server.LoggingConfiguratorServerImpl");
        LoggingConfiguratorSingleton.getInstance().configure();

        String user = get("db.user", "PGUSER", "talretro");
        String password = get("db.password", "PGPASSWORD", "");
        String jdbcPrefix = "jdbc:postgresql://" + get("db.host", "PGHOST", "127.0.0.1") + ":"
                + get("db.port", "PGPORT", "5432") + "/";
        String centralDbName = get("db.central", "PGDATABASE", "talretro");
        // "a , b" splits to [a, b]; a missing or blank list gives [""], which is why every use
        // checks isEmpty; a trailing comma yields no empty entry.
        String[] companies = config.getProperty("companies", "").trim().split("\\s*,\\s*");

        // Connection settings of the default Hibernate util (see WSHibernateUtil).
        String defaultDb = companies[0].isEmpty() ? centralDbName : companies[0];
        // Hibernate's default connection goes to the first listed company, or to the central
        // database when no company is listed.
        System.setProperty("hibernate.connection.url", jdbcPrefix + defaultDb);
        System.setProperty("hibernate.connection.username", user);
        System.setProperty("hibernate.connection.password", password);

        connManager = new ServerDbConnManager(jdbcPrefix, user, password);
        FlexiContainer.registerMainComponent(ServerDbConnManager.class, connManager);
        FlexiContainer.registerMainComponent(ObjectStore.class,
                ObjectStoreFactory.create(ObjectStoreConfig.fromProperties(config)));
        // The gateway URL and token part are null when absent, and smtpConf() is null without
        // smtp.host.
        ServerConfiguration serverConfiguration = new ServerConfiguration(config.getProperty("eInvoicing.gatewayUrl"),
                config.getProperty("integration.authTokenPart"), smtpConf());
        FlexiContainer.registerMainComponent(ServerConfiguration.class, serverConfiguration);

        CentralServerDatabase centralDb = new CentralServerDatabase(connManager, centralDbName);
        centralDb.open();
        FlexiContainer.registerMainComponent(CentralServerDatabase.class, centralDb);
        // The same central database object also serves as the connector for user and access
        // operations.
        FlexiContainer.registerMainComponent(TalreTroConnector.class, centralDb);
        FlexiContainer.registerMainComponent(EInvoicingGateway.class, new EInvoicingGatewayImpl(serverConfiguration, centralDb));
        // This first pass only creates the databases of companies that are missing or still
        // CREATING; their set-up is finished in the second loop.
        for (String companyId : companies) {
            if (!companyId.isEmpty() && isNew(centralDb.findDatabaseInfo(companyId))) {
                centralDb.createDatabase(companyId);
            }
        }
        FlexiContainer.registerMainComponent(DatabaseManager.class, new DatabaseManager(centralDb, serverConfiguration));

        TalreTroCompanyFactory companyFactory = new TalreTroCompanyFactory();
        // Persistence and modules are initialized before CompanyManager exists, and so before any
        // company context is opened.
        companyFactory.ensurePersistenceKernelInitialized();
        companyFactory.ensureModulesInitialized();
        CompanyManager companyManager = new CompanyManager(centralDb, companyFactory, serverConfiguration);
        FlexiContainer.registerMainComponent(CompanyManager.class, companyManager);

        // The period is in milliseconds, default 5000; a value that is not a number throws
        // NumberFormatException and aborts the start.
        watcher = new DbDataChangesWatcher(Long.parseLong(config.getProperty("changes.watchPeriodMillis", "5000")));
        FlexiContainer.registerMainComponent(DbDataChangesWatcher.class, watcher);
        watcher.start();

        AdminHelperImpl adminHelper = new AdminHelperImpl(centralDb);
        // This has to run before the second loop, because createCompany looks up the admin named
        // by admin.username and throws if it is missing.
        createFirstAdmin(adminHelper);

        for (String companyId : companies) {
            if (companyId.isEmpty()) {
                continue;
            }
            DatabaseInfo di = centralDb.findDatabaseInfo(companyId);
            // A company that is still missing or CREATING is set up here; the others are only
            // opened.
            if (isNew(di)) {
                di = createCompany(adminHelper, centralDb, companyId);
            }
            // Called for its effect of opening the company's context; the returned context is not
            // kept.
            companyManager.getCompanyContext(companyId, di);
            LOG.info("Company '{}' opened", companyId);
        }

        int port = Integer.parseInt(config.getProperty("http.port", "5434"));
        jetty = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        EnumSet<DispatcherType> dispatch = EnumSet.of(DispatcherType.REQUEST);
        // Filters run in the order they are registered: HttpCurrentRequest outermost, then
        // ThreadBindingsFilter, then RequestContextCleaner; they apply to REQUEST dispatches only.
        context.addFilter(HttpCurrentRequest.class, "/*", dispatch);
        context.addFilter(new FilterHolder(new ThreadBindingsFilter()), "/*", dispatch);
        context.addFilter(RequestContextCleaner.class, "/*", dispatch);
        context.addServlet(new ServletHolder(new ServletContainer(
                new DefaultResourceConfig(CompanyResource.class, AdminResource.class, RestExceptionMapper.class))), "/*");
        context.addServlet(new ServletHolder(new WorkflowRestServlet()), "/workflow/*");
        jetty.setHandler(context);
        jetty.start();
        LOG.info("Server listens on http://127.0.0.1:{}/", port);
    }

    /**
     * Stops the HTTP server, the watcher of changes and the connection pools.
     */
    public void stop() {
        // A failure to stop Jetty is only logged, so the watcher and the connection pools are
        // still stopped afterwards.
        try {
            if (jetty != null) {
                jetty.stop();
            }
        } catch (Exception e) {
            LOG.error("Stopping the HTTP server failed", e);
        }
        if (watcher != null) {
            watcher.stop();
        }
        if (connManager != null) {
            connManager.close();
        }
    }

    private void createFirstAdmin(AdminHelperImpl adminHelper) throws Exception {
        // Does nothing once the server is initialized. Missing credentials only log a warning and
        // the start goes on, but creating a new company then fails in createCompany.
        if (adminHelper.isServerInitialized()) {
            return;
        }
        String username = config.getProperty("admin.username");
        String password = config.getProperty("admin.password");
        if (username == null || password == null) {
            LOG.warn("Server is not initialized and the configuration gives no admin.username/admin.password");
            return;
        }
        UserInfoWithPassword admin = new UserInfoWithPassword();
        admin.setUsername(username);
        admin.setPassword(password);
        adminHelper.addAdminUser(admin);
    }

    /**
     * Sets up a company whose database the start has just created (or whose set-up did not end):
     * its row in the central database, its first settings and the admin user with access to it.
     */
    private DatabaseInfo createCompany(AdminHelperImpl adminHelper, CentralServerDatabase centralDb,
                                       String companyId) throws Exception {
        LOG.info("Creating company '{}'", companyId);
        DatabaseInfo di = new DatabaseInfo();
        di.setDbNazev(companyId);
        di.setNazev(companyId);
        di.setLicenseGroup(centralDb.getDefaultGroup());
        di.setStavEnum(DatabaseInfo.Stav.CREATING);
        // The row is saved as CREATING first, so if the start dies partway, isNew sees an
        // unfinished company and the next start repeats the set-up.
        centralDb.createOrUpdateCompany(di);
        adminHelper.initializeFirmaNastaveni(di, new CompanyInfo());
        UserInfo admin = centralDb.findUser(String.valueOf(config.getProperty("admin.username")));
        if (admin == null) {
            throw new IllegalStateException("admin.username of the configuration is no user of the central database");
        }
        // without a user context, the sessions go to the current database of the thread
        WSHibernateUtil.setCurrentDatabase(companyId);
        adminHelper.manageUsersInNewDatabase(di, admin, null, true);
        // ESTABLISHED is written only after the settings and users are in place; this is the state
        // that makes isNew false.
        di.setStavEnum(DatabaseInfo.Stav.ESTABLISHED);
        centralDb.createOrUpdateCompany(di);
        return di;
    }

    /**
     * @return whether the company is not in the central database or its set-up did not end
     */
    private static boolean isNew(DatabaseInfo di) {
        // A row in state ESTABLISHED gives false; a null row or a CREATING row gives true.
        return di == null || di.getStavEnum() == DatabaseInfo.Stav.CREATING;
    }

    private SmtpConf smtpConf() {
        // Without smtp.host there is no mail configuration at all. The port defaults to 25 and
        // encryption to NONE, and an encryption name that is not a constant throws
        // IllegalArgumentException. An authenticator is built only when smtp.username is set.
        String host = config.getProperty("smtp.host");
        if (host == null) {
            return null;
        }
        String smtpUser = config.getProperty("smtp.username");
        return new SmtpConf(host, config.getProperty("smtp.port", "25"), config.getProperty("smtp.from"),
                SmtpConf.EncryptionMode.valueOf(config.getProperty("smtp.encryption", "NONE")),
                smtpUser != null ? new SmtpAuthenticator(smtpUser, config.getProperty("smtp.password")) : null);
    }

    private String get(String key, String envName, String defaultValue) {
        // For example, with db.port set to "" and PGPORT unset, the default "5432" is returned.
        String value = config.getProperty(key);
        if (value == null || value.isEmpty()) {
            value = System.getenv(envName);
        }
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * Unbinds what the REST resources bind to the serving thread (current company, credentials,
     * project user) when the request ends. Sits inside {@link HttpCurrentRequest} and outside
     * {@link RequestContextCleaner}, so the request contexts are closed while the company is still
     * bound.
     */
    private static final class ThreadBindingsFilter implements Filter {

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            // The finally block clears the bindings even when the request throws, so a pooled
            // thread starts its next request with none left over.
            try {
                chain.doFilter(request, response);
            } finally {
                CurrentInstanceCompanyKeys.setCompanyId(null);
                CurrentInstanceCompanyKeys.setInstanceId(null);
                // Passing null removes the thread's credentials rather than storing null.
                PreferredAuthenticator.set(null);
                ApiHelper.CURRENT_USER.remove();
            }
        }

        @Override
        public void destroy() {
        }
    }
}
