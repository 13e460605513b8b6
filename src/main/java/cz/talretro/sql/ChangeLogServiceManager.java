package cz.talretro.sql;

import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.Parameters;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The change log of a company database: its tables and trigger function (script
 * {@value #SCHEMA_SCRIPT}) and the switch that the trigger function reads. Works in the caller's
 * transaction on the given connection.
 */
public class ChangeLogServiceManager {

    private static final Logger LOG = LoggerFactory.getLogger(ChangeLogServiceManager.class);

    static final String SCHEMA_SCRIPT = "/sql/changelog.sql";

    /** The accounting journal, its views and the turnovers kept from it. */
    static final String UCETNICTVI_SCRIPT = "/sql/ucetnictvi.sql";

    /** The wsetting key that the trigger function changelog_zapis() reads. */
    private static final String ENABLED_KEY = "changelog.enabled";

    private final JdbcTemplate jdbc;

    public ChangeLogServiceManager(Connection connection) {
        this.jdbc = new JdbcTemplate(connection);
    }

    /**
     * Creates the change log's tables and functions where they are missing, then the accounting
     * journal's ({@value #UCETNICTVI_SCRIPT}).
     */
    public void createSchema() {
        // The change-log script runs before the accounting script, on the caller's connection,
        // with no commit here.
        for (String script : new String[] {SCHEMA_SCRIPT, UCETNICTVI_SCRIPT}) {
            try (InputStream in = ChangeLogServiceManager.class.getResourceAsStream(script);
                 Statement st = jdbc.connection.createStatement()) {
                // try-with-resources accepts a null resource and skips closing it, so the missing
                // script is reported here.
                if (in == null) {
                    throw new IllegalStateException(script + " not found on the classpath");
                }
                LOG.debug("Running {}", script);
                // The whole file, read as UTF-8, is sent in one execute call.
                st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | SQLException e) {
                // The script name is put into the unchecked exception's message.
                throw new RuntimeException(script + ": " + e.getMessage(), e);
            }
        }
    }

    public boolean isChangelogEnabled() {
        // parseBoolean gives false for null and for any text other than "true" (case ignored), so
        // such values read as disabled.
        return Boolean.parseBoolean(jdbc.queryForString("select hodnota from wsetting where klic = ?",
                Parameters.string(ENABLED_KEY)));
    }

    public void enableChangelog() {
        setEnabled(true);
    }

    public void disableChangelog() {
        setEnabled(false);
    }

    private void setEnabled(boolean enabled) {
        LOG.info("Change log {}", enabled ? "enabled" : "disabled");
        // ON CONFLICT (klic) needs a unique constraint on klic. The value is stored as the text
        // "true" or "false".
        jdbc.update("insert into wsetting (klic, hodnota) values (?, ?) on conflict (klic) do update set hodnota = excluded.hodnota",
                Parameters.string(ENABLED_KEY), Parameters.string(Boolean.toString(enabled)));
    }
}
