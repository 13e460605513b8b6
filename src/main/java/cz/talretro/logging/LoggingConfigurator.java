package cz.talretro.logging;

import java.net.URISyntaxException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nastaveni logovani pres log4j2: najde konfiguraci, nacte ji a doplni cast podle platformy.
 */
public abstract class LoggingConfigurator {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingConfigurator.class);

    /**
     * @return umisteni konfigurace log4j2, nebo {@code null}, kdyz zustava dosavadni konfigurace
     */
    protected abstract URL findLog4j2Configuration();

    protected abstract void applyPlatformSpecificConfiguration(LoggerContext context);

    public void configure() {
        // The cast needs log4j-core as the Log4j2 implementation; with another one it throws
        // ClassCastException.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        URL url = findLog4j2Configuration();
        if (url != null) {
            try {
                // Setting the location makes the context reconfigure from it.
                context.setConfigLocation(url.toURI());
                LOG.debug("Log4j2 configured from {}", url);
            } catch (URISyntaxException e) {
                // A location that is no URI keeps the previous configuration; the platform part
                // below is still applied.
                LOG.warn("Invalid Log4j2 configuration location: {}", url, e);
            }
        }
        // Runs last, also when no file was found, so it applies to whichever configuration is
        // active.
        applyPlatformSpecificConfiguration(context);
    }
}
