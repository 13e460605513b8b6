/*
 * Server-side logging setup that installs itself as the delegate of the shared configurator
 * singleton when the class is initialized. It overrides two steps of the base configurator:
 * locating the Log4j2 configuration and adding platform extras to a loaded logger context. The
 * configuration is tried first as a URL, then as a file in the default configuration directory,
 * then as a classpath resource. On Windows, outside the IDE, an appender writing to the Windows
 * event log is attached to the root logger.
 */
package cz.talretro.server;

import cz.talretro.AppConstants;
import cz.talretro.logging.LoggingConfigurator;
import cz.talretro.logging.LoggingConfiguratorSingleton;
import cz.talretro.util.WSOSUtil;
import cz.talretro.util.WSUserSettingsHome;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.dblock.log4jna.nt.Win32EventLogAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serverova implementace {@link cz.talretro.logging.LoggingConfigurator}
 */
public final class LoggingConfiguratorServerImpl extends LoggingConfigurator {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingConfiguratorServerImpl.class);

    // registrace jako delegat singletonu
    static {
        // Runs once at class initialization, so loading this class is what registers the server
        // configurator with the singleton.
        LoggingConfiguratorSingleton.getInstance().setDelegate(new LoggingConfiguratorServerImpl());
    }

    @Override
    protected URL findLog4j2Configuration() {
        // The log4j2.configurationFile system property overrides the default name
        // log4j2-server.xml.
        String cfgFile = System.getProperty("log4j2.configurationFile", "log4j2-server.xml");
        try {
            // Try as URL first
            return new URL(cfgFile);
        } catch (MalformedURLException e) {
            // If it's just a filename, look in default config directory first
            try {
                // A plain name such as log4j2-server.xml has no protocol, so new URL throws and
                // the lookup continues here.
                String defaultConfigDir = WSUserSettingsHome.getDefaultConfigurationDirectory();
                File configFile = new File(defaultConfigDir, cfgFile);
                if (configFile.exists()) {
                    return configFile.toURI().toURL();
                }
            } catch (Exception ex) {
                // A failure here is only logged, so the classpath lookup below still runs.
                LOG.warn("Error checking for configuration in default directory", ex);
            }

            // Fall back to classpath resource
            URL resource = LoggingConfiguratorServerImpl.class.getClassLoader().getResource(cfgFile);
            // The context class loader is tried only when this class's own loader does not find
            // the resource.
            if (resource == null) {
                // Also try context class loader
                resource = Thread.currentThread().getContextClassLoader().getResource(cfgFile);
            }
            if (resource == null) {
                LOG.warn("Could not find Log4j2 configuration file: {}. Using default configuration.", cfgFile);
            }
            // Null when neither the directory nor either class loader yields the file.
            return resource;
        }
    }

    @Override
    protected void applyPlatformSpecificConfiguration(final LoggerContext context) {
        // Nothing is added on other systems or when running from the IDE.
        if (!WSOSUtil.isWindows() || WSOSUtil.isRunningFromIDE(this.getClass())) {
            return;
        }

        Configuration config = context.getConfiguration();
        String APPENDER_NAME = "WindowsEventLog";

        // The name check keeps a second event log appender from being added when this runs again
        // on the same configuration.
        if (config.getAppender(APPENDER_NAME) != null) {
            LOG.warn("Could not initialize Windows Event logging. Appender '{}' already exists!", APPENDER_NAME); //$NON-NLS-1$
            return;
        }

        String eventLogSource = AppConstants.getApplicationTitle();
        String application = "Application";
        String server = null;
        // The same path is passed for both DLL arguments of the appender.
        String dllPath = "./Win32EventlogAppender.dll";

        try {
            // Create Layout
            PatternLayout layout = PatternLayout.newBuilder()
                .withConfiguration(config)
                .withPattern("%d{ISO8601} [%-20t] %X{instanceCompany}%5p %c{1}:%L - %m%n")
                .build();

            Win32EventLogAppender eventLogAppender = new Win32EventLogAppender(
                APPENDER_NAME,
                server,
                eventLogSource,
                application,
                dllPath,
                dllPath,
                layout,
                null
            );

            eventLogAppender.start();
            // A failed start is reported only as a warning; the appender is still added below.
            if (!eventLogAppender.isStarted()) {
                LOG.warn("Could not initialize Windows Event logging. " + APPENDER_NAME + " appender failed to start."); //$NON-NLS-1$ //$NON-NLS-2$
            }

            config.addAppender(eventLogAppender);

            // Add to root logger
            LoggerConfig rootLoggerConfig = config.getRootLogger();
            if (rootLoggerConfig != null) {
                // Null level and null filter attach the appender without extra level or filter
                // restrictions beyond the root logger's own.
                rootLoggerConfig.addAppender(eventLogAppender, null, null);
            } else {
                LOG.warn("Could not initialize Windows Event logging. Root logger config not found.");
            }

            // Refresh
            context.updateLoggers();
            LOG.debug("Windows Event logging successfully initialized.");

        } catch (Exception e) {
            // Any exception is logged and swallowed, so logging keeps working without the event
            // log.
            LOG.error("Error during Windows Event logging initialization: {}", e.getMessage(), e);
        }
    }
}
