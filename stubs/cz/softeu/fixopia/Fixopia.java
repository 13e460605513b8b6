package cz.softeu.fixopia;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the outside error-reporting library {@code cz.softeu.fixopia.Fixopia}, which is
 * served nowhere. The real library mails the error to the maker's service; this stand-in logs the
 * error through slf4j instead and sends nothing.
 */
public final class Fixopia {

    private static final Logger LOG = LoggerFactory.getLogger(Fixopia.class);

    private Fixopia() {
    }

    /**
     * Reports the error: logs it with its stack trace at ERROR level.
     */
    public static void sendErrorMail(Throwable error) {
        LOG.error("Error report: {}", error.getMessage(), error);
    }
}
