package cz.talretro.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jedina instance nastaveni logovani; vlastni praci dela delegat, ktery se zaregistruje
 * pri nacteni sve tridy (na serveru {@code LoggingConfiguratorServerImpl}).
 */
public final class LoggingConfiguratorSingleton {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingConfiguratorSingleton.class);

    private static final LoggingConfiguratorSingleton INSTANCE = new LoggingConfiguratorSingleton();

    /**
     * volatile, so a delegate registered on one thread, e.g. from a class initializer, is seen by
     * the thread calling configure.
     */
    private volatile LoggingConfigurator delegate;

    private LoggingConfiguratorSingleton() {
    }

    public static LoggingConfiguratorSingleton getInstance() {
        return INSTANCE;
    }

    /**
     * A later call replaces the earlier delegate; null removes it.
     */
    public void setDelegate(LoggingConfigurator delegate) {
        this.delegate = delegate;
    }

    /**
     * Bez delegata zustava vychozi konfigurace log4j2.
     */
    public void configure() {
        // Read once, so a concurrent setDelegate cannot change it between the null check and the
        // call.
        LoggingConfigurator current = delegate;
        if (current == null) {
            LOG.warn("No logging configurator registered, keeping the default Log4j2 configuration.");
            return;
        }
        current.configure();
    }
}
