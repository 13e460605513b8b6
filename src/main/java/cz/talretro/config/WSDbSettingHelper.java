package cz.talretro.config;

import cz.talretro.WSProject;
import cz.talretro.dao.WSHibernateUtil;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.Parameters;
import cz.talretro.util.jdbc.TxManager;
import cz.talretro.util.jdbc.TxManagerFunction;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nastaveni firmy ulozena jako dvojice klic - hodnota v tabulce {@code wsetting} jeji databaze.
 */
public class WSDbSettingHelper {

    private static final Logger LOG = LoggerFactory.getLogger(WSDbSettingHelper.class);

    /**
     * @param project projekt firmy; nastaveni se ctou z jeji databaze, tj. z aktualni databaze
     *                {@link WSHibernateUtil#getDefaultHibernateUtil()}
     */
    public WSDbSettingHelper(WSProject project) {
        // The project is not kept. Every call goes to the database of
        // WSHibernateUtil.getDefaultHibernateUtil() at the time of that call.
        LOG.trace("WSDbSettingHelper(project={})", project);
    }

    /**
     * @return hodnota nastaveni, {@code null} kdyz neni ulozeno
     */
    public String getValueString(String key) {
        // Each call opens its own session and transaction.
        return inTransaction(jdbc -> jdbc.queryForString("select hodnota from wsetting where klic = ?",
                Parameters.string(key)));
    }

    /**
     * @return hodnota nastaveni jako cislo, {@code null} kdyz neni ulozeno nebo je prazdne
     */
    public Integer getValueInteger(String key) {
        String value = getValueString(key);
        // A non-numeric value throws NumberFormatException.
        return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
    }

    /**
     * @return hodnota nastaveni {@code true}; {@code false} i kdyz nastaveni neni ulozeno
     */
    public boolean getValueBoolean(String key) {
        // Only "true", in any letter case, gives true.
        return Boolean.parseBoolean(getValueString(key));
    }

    /**
     * Ulozi hodnotu nastaveni (prepise predchozi).
     */
    public void setValueString(String key, String value) {
        inTransaction(jdbc -> setValueString(jdbc, key, value));
    }

    /**
     * Ulozi hodnotu nastaveni (prepise predchozi) v transakci spojeni {@code jdbc}.
     */
    public static int setValueString(JdbcTemplate jdbc, String key, String value) {
        // Upsert on klic, which needs a unique or primary key on klic for ON CONFLICT to apply.
        return jdbc.update("insert into wsetting (klic, hodnota) values (?, ?) "
                + "on conflict (klic) do update set hodnota = excluded.hodnota",
                Parameters.string(key), Parameters.string(value));
    }

    /**
     * Smaze nastaveni.
     */
    public void removeValue(String key) {
        inTransaction(jdbc -> removeValue(jdbc, key));
    }

    /**
     * Smaze nastaveni v transakci spojeni {@code jdbc}.
     */
    public static int removeValue(JdbcTemplate jdbc, String key) {
        return jdbc.update("delete from wsetting where klic = ?", Parameters.string(key));
    }

    private static <T> T inTransaction(TxManagerFunction<T> function) {
        WSHibernateUtil hibUtil = WSHibernateUtil.getDefaultHibernateUtil();
        Session session = hibUtil.openSession();
        try {
            // Works on the session's JDBC connection. The session is closed even when the work
            // throws.
            return session.doReturningWork(connection -> TxManager.onetime(() -> connection).getInTransaction(function));
        } finally {
            hibUtil.closeSession(session);
        }
    }
}
