package cz.talretro.service;

import cz.talretro.WSProject;
import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.dao.WSHibernateUtil;
import cz.talretro.dao.WSSessionManager;
import cz.talretro.service.impl.WSValueObjectBLImpl;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sluzba jedne prace uzivatele nad evidenci: business logika hlavniho formulare a business
 * logiky dalsich formularu, ktere spolu sdileji projekt a sezeni Hibernate. Business logika
 * formulare je trida, kterou jmenuje {@link WSFormInfo#getBlClassName()}; kdyz takova trida neni,
 * obecna {@link WSValueObjectBLImpl}. Zavrenim sluzby se zavrou jeji business logiky a tim i
 * sezeni.
 */
public class WSBaseService implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(WSBaseService.class);

    private final int formId;
    private final WSSessionManager sessionManager;
    private final WSProject project;
    private final Map<Integer, WSValueObjectBL<?>> voBLs = new LinkedHashMap<>();
    private boolean closing;

    /**
     * @param formId hlavni formular sluzby
     * @param sessionManager sezeni, ktere ma sluzba sdilet s jinou sluzbou; {@code null} = vlastni
     * @param project prace uzivatele ve firme
     */
    public WSBaseService(int formId, WSSessionManager sessionManager, WSProject project) {
        this.formId = formId;
        // A null manager gives the service a session of its own. getHibernateUtil runs before
        // project is assigned, so an override must not read instance fields.
        this.sessionManager = sessionManager != null ? sessionManager
                : new WSSessionManager(getHibernateUtil());
        this.project = project;
        // Construction has a side effect: it selects the database. Without a company, the company
        // of the current request is used. With neither, the current database stays as it was.
        if (project instanceof UctoProject && ((UctoProject) project).getAktualniFirma() != null) {
            // sezeni sluzby jdou do databaze firmy projektu (viz WSHibernateUtil.setCurrentDatabase)
            WSHibernateUtil.setCurrentDatabase(((UctoProject) project).getAktualniFirma().getDbNazev());
        } else if (CurrentInstanceCompanyKeys.getCompanyId() != null) {
            // projekt jeste bez firmy (prihlaseni do firmy): databaze firmy aktualniho pozadavku
            WSHibernateUtil.setCurrentDatabase(CurrentInstanceCompanyKeys.getCompanyId());
        }
    }

    public WSProject getProject() {
        return project;
    }

    public WSSessionManager getSessionManager() {
        return sessionManager;
    }

    public WSHibernateUtil getHibernateUtil() {
        return WSHibernateUtil.getDefaultHibernateUtil();
    }

    /**
     * @return business logika hlavniho formulare sluzby
     */
    public WSValueObjectBL<?> getMasterVoBL() {
        return getVoBL(formId);
    }

    /**
     * @return business logika formulare, sdilena ve sluzbe (vytvori se pri prvnim pozadavku)
     */
    public synchronized WSValueObjectBL<?> getVoBL(int formId) {
        WSValueObjectBL<?> bl = voBLs.get(formId);
        // The lookup and insert run under the lock, so one form id never gets two shared logics.
        // Later calls with the same id return the same instance.
        if (bl == null) {
            bl = createBL(formId);
            voBLs.put(formId, bl);
        }
        return bl;
    }

    /**
     * Nova business logika formulare v teto sluzbe, mimo sdilene; zavira ji volajici.
     */
    public WSValueObjectBL<?> createBL(int formId) {
        WSFormInfo formInfo = WSFormInfoSettings.getFormInfo(formId);
        if (formInfo == null) {
            throw new IllegalArgumentException("Neznamy formular " + formId);
        }
        Class<?> blClass;
        try {
            // A missing class is not an error, because the form falls back to the generic logic.
            // Any other loading failure still propagates.
            blClass = Class.forName(formInfo.getBlClassName());
        } catch (ClassNotFoundException e) {
            LOG.debug("Formular {} nema tridu {}, pouzije se obecna business logika", formId, formInfo.getBlClassName());
            blClass = WSValueObjectBLImpl.class;
        }
        try {
            // Every logic class needs a public constructor taking (WSBaseService, WSFormInfo).
            // getConstructor finds public constructors only.
            Constructor<?> constructor = blClass.getConstructor(WSBaseService.class, WSFormInfo.class);
            return (WSValueObjectBL<?>) constructor.newInstance(this, formInfo);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Business logiku formulare " + formId + " (" + blClass.getName()
                    + ") nelze vytvorit", e);
        }
    }

    /**
     * @return business logika je hlavni business logikou teto sluzby
     */
    public synchronized boolean isMasterVoBL(WSValueObjectBL<?> bl) {
        // This compares identity. It is false until the master logic has been requested.
        return voBLs.get(formId) == bl;
    }

    /**
     * Zavre business logiky sluzby (a tim jejich DAO a sezeni).
     */
    @Override
    public void close() {
        List<WSValueObjectBL<?>> bls;
        synchronized (this) {
            // Reentry guard: a logic that closes its service again during close returns here
            // instead of looping.
            if (closing) {
                return;
            }
            closing = true;
            // The copy is taken under the lock, so the logics are closed outside it and getVoBL is
            // not blocked meanwhile.
            bls = new ArrayList<>(voBLs.values());
        }
        try {
            for (WSValueObjectBL<?> bl : bls) {
                try {
                    bl.close();
                } catch (RuntimeException e) {
                    LOG.error("Zavreni {} selhalo", bl, e);
                }
            }
        } finally {
            synchronized (this) {
                // Only the flag is reset and the map is kept, so a later close closes the same
                // logics again.
                closing = false;
            }
        }
    }

    @Override
    public String toString() {
        return "WSBaseService[" + formId + "]";
    }
}
