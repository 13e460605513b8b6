/*
 * Checks how LoggingConfiguratorServerImpl configures Log4j 2 through
 * LoggingConfiguratorSingleton. configure() loads the class, runs the singleton's configure and
 * returns the active Configuration of the current LoggerContext for inspection. One test points
 * the configuration property at a temporary file URL, and the other leaves it unset and expects
 * the classpath default. The property is cleared after each test, so the default test does not
 * depend on the order in which the tests run.
 */
package cz.talretro.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.talretro.logging.LoggingConfiguratorSingleton;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingConfiguratorServerImplTest {

    /**
     * This is the standard Log4j 2 system property that names the configuration location.
     */
    private static final String PROPERTY = "log4j2.configurationFile";

    @AfterEach
    void clearProperty() {
        System.clearProperty(PROPERTY);
    }

    private static Configuration configure() throws ClassNotFoundException {
        // loading the class registers it as the singleton's delegate
        Class.forName(LoggingConfiguratorServerImpl.class.getName());
        LoggingConfiguratorSingleton.getInstance().configure();
        return ((LoggerContext) LogManager.getContext(false)).getConfiguration();
    }

    private static String pattern(Configuration config) {
        // Assumes an appender named Console with a PatternLayout; any other layout fails the cast.
        return ((PatternLayout) config.getAppender("Console").getLayout()).getConversionPattern();
    }

    @Test
    void configurationFromSystemPropertyUrl(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("custom.xml");
        Files.writeString(file, "<Configuration><Appenders><Console name=\"Console\"><PatternLayout pattern=\"X %m%n\"/>"
                + "</Console></Appenders><Loggers><Root level=\"warn\"><AppenderRef ref=\"Console\"/></Root></Loggers>"
                + "</Configuration>");
        // The property is given as a file: URL, not as a plain path.
        System.setProperty(PROPERTY, file.toUri().toURL().toString());

        Configuration config = configure();

        assertEquals(Level.WARN, config.getRootLogger().getLevel());
        assertEquals("X %m%n", pattern(config));
    }

    @Test
    void defaultServerConfigurationFromClasspath() throws Exception {
        Configuration config = configure();

        assertEquals(Level.INFO, config.getRootLogger().getLevel());
        // The default pattern includes the thread name and the instanceCompany value from the
        // thread context map.
        assertEquals("%d{ISO8601} [%-20t] %X{instanceCompany}%5p %c{1}:%L - %m%n", pattern(config));
    }
}
