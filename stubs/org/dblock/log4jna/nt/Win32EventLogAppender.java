/*
 * Stand-in for org.dblock.log4jna.nt.Win32EventLogAppender of log4jna (Windows event-log appender
 * for Log4j2), which Maven Central does not serve. Written from its one caller,
 * LoggingConfiguratorServerImpl, which adds it only on Windows outside an IDE. There is no Windows
 * event log here, so this appender never starts, as the real one does when it cannot register.
 */
package org.dblock.log4jna.nt;

import java.io.Serializable;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.AppenderLoggingException;
import org.apache.logging.log4j.core.config.Property;

public class Win32EventLogAppender extends AbstractAppender {

    public Win32EventLogAppender(String name, String server, String source, String application,
            String eventMessageFile, String categoryMessageFile, Layout<? extends Serializable> layout, Filter filter) {
        super(name, filter, layout, true, Property.EMPTY_ARRAY);
    }

    @Override
    public void start() {
        LOGGER.error("Windows event log is not available, appender {} not started", getName());
    }

    @Override
    public void append(LogEvent event) {
        throw new AppenderLoggingException("Windows event log is not available");
    }
}
