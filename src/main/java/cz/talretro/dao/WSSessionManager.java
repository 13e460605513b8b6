package cz.talretro.dao;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sezeni Hibernate jedne sluzby. Objekty, ktere sezeni pouzivaji (DAO, obvykle business logiky
 * sluzby), se pri otevreni registruji a pri zavreni odregistruji; sezeni se otevre s prvnim
 * pozadavkem a zavre, kdyz se odregistruje posledni z nich.
 */
public class WSSessionManager {

    private static final Logger LOG = LoggerFactory.getLogger(WSSessionManager.class);

    private final WSHibernateUtil hibernateUtil;
    /**
     * Insertion order means leftover DAOs are closed in registration order. Registering the same
     * DAO twice counts it once.
     */
    private final Set<AutoCloseable> daos = new LinkedHashSet<>();
    private Session session;

    public WSSessionManager(WSHibernateUtil hibernateUtil) {
        this.hibernateUtil = hibernateUtil;
    }

    /**
     * @return otevrene sezeni sluzby; neni-li, otevre nove
     */
    public synchronized Session getSession() {
        // A session closed elsewhere is replaced with a new one.
        if (session == null || !session.isOpen()) {
            session = hibernateUtil.openSession();
        }
        return session;
    }

    public synchronized void closeSession() {
        if (session != null) {
            hibernateUtil.closeSession(session);
            session = null;
        }
    }

    public synchronized void registerDao(AutoCloseable dao) {
        daos.add(dao);
    }

    /**
     * Odregistruje DAO; po poslednim zavre sezeni.
     */
    public synchronized void unregisterDao(AutoCloseable dao) {
        daos.remove(dao);
        // The session is closed whenever the set ends up empty, even if the removed DAO was never
        // registered.
        if (daos.isEmpty()) {
            closeSession();
        }
    }

    /**
     * Zavre DAO, ktera zustala registrovana (nikdo je nezavrel), a sezeni.
     *
     * @return popis zavrenych DAO, nebo null, kdyz zadne nezbylo
     */
    public String checkNoDaoRegistered() {
        List<AutoCloseable> orphaned;
        synchronized (this) {
            // The list is copied under the lock and the DAOs are closed outside it, so a slow
            // close does not block other threads using this manager.
            orphaned = new ArrayList<>(daos);
        }
        if (orphaned.isEmpty()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (AutoCloseable dao : orphaned) {
            names.add(dao.toString());
            try {
                dao.close();
            } catch (Exception e) {
                LOG.error("Zavreni DAO {} selhalo", dao, e);
            }
            // Unregistering happens even when close failed, so the session is still closed after
            // the last DAO. If close already unregistered the DAO, this removal does nothing.
            unregisterDao(dao);
        }
        LOG.warn("Neuzavrena DAO: {}", names);
        return String.join(", ", names);
    }
}
