package cz.talretro.util;

import cz.talretro.vo.UserAction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dotazy na stav databaze firmy pres JDBC spojeni.
 * <p>
 * Spojeni, ktere provadi akci, jez nesmi bezet soubezne s jinou (napr. {@code PREP-SKL}), se po
 * dobu akce jmenuje {@code application_name = 'AKCE:uzivatel'}; PostgreSQL ho pak ukazuje v
 * {@code pg_stat_activity}.
 */
public class WSDatabaseUtil {

    private static final Logger LOG = LoggerFactory.getLogger(WSDatabaseUtil.class);

    private static final String RUNNING_SESSIONS = "select application_name, coalesce(xact_start, query_start) "
            + "from pg_stat_activity where datname = current_database() and pid <> pg_backend_pid() "
            + "and application_name <> '' order by 2";

    private final Connection connection;

    /**
     * @param connection spojeni do databaze firmy; nezavira se
     */
    public WSDatabaseUtil(Connection connection) {
        this.connection = connection;
    }

    /**
     * Pro spoustenou akci a skupinu akci, ktere nesmi bezet soubezne, vrati nejdele bezici jinou
     * akci te skupiny ve stejne databazi.
     *
     * @param action spoustena akce
     * @param avoidConcurrent akce, ktere se navzajem vylucuji
     * @return bezici kolidujici akce, nebo null, kdyz zadna nebezi nebo akce do skupiny nepatri
     */
    public UserAction blockingQuery(String action, List<String> avoidConcurrent) throws SQLException {
        if (!avoidConcurrent.contains(action)) {
            return null;
        }
        try (PreparedStatement ps = connection.prepareStatement(RUNNING_SESSIONS);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String name = rs.getString(1);
                int sep = name.indexOf(':');
                String runningAction = sep >= 0 ? name.substring(0, sep) : name;
                if (avoidConcurrent.contains(runningAction)) {
                    String username = sep >= 0 ? name.substring(sep + 1) : null;
                    Calendar time = null;
                    Timestamp start = rs.getTimestamp(2);
                    if (start != null) {
                        time = Calendar.getInstance();
                        time.setTimeInMillis(start.getTime());
                    }
                    LOG.debug("Action {} blocked by running {} of {}", action, runningAction, username);
                    return new UserAction(runningAction, username, time);
                }
            }
        }
        return null;
    }
}
