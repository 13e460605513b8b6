package cz.talretro.service.w.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessRTException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.w.Parametr;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hodnoty parametru firmy ulozene v evidenci parametru (formular 30042). Ulozena hodnota muze
 * platit jen pro nektere objekty: kazda vyplnena vazba parametru (uzivatel, stredisko, firma, ...)
 * a vyplneny kod reportu omezuje hodnotu na ten objekt. Plati hodnota, jejiz omezeni jsou vsechna
 * mezi zadanymi objekty, a z nich ta s nejvice omezenimi.
 */
public class ParamProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ParamProvider.class);

    /** Formular parametru. */
    private static final int FORM_PARAMETR = 30042;

    private static final String PARAM_K = "paramK";
    private static final String KOD_REPORTU = "kodReportu";

    private final UctoProject project;

    /**
     * @param project projekt, ve kterem se parametry ctou
     */
    public ParamProvider(UctoProject project) {
        this.project = project;
    }

    /**
     * @param parametr parametr
     * @param objects objekty, pro ktere se hodnota hleda
     * @return ulozena hodnota parametru, ktera pro objekty plati; {@code null}, kdyz zadna
     * @throws WSDaoException kdyz parametry nelze precist
     */
    public Parametr getParametrItem(AbstractParametr parametr, Object... objects) throws WSDaoException {
        // The service is closed when the block exits, on every path, so each lookup opens its own.
        try (WSBaseService service = new WSBaseService(FORM_PARAMETR, null, project)) {
            WSValueObjectBL<?> bl = service.getMasterVoBL();
            Set<String> properties = bl.getAllProperties();
            Parametr platny = null;
            // Starts below zero so that a value with no restrictions (0) still wins over none. A
            // value whose restriction is missing from the objects scores -1 and can never win.
            // Because the test is strict, the first value read keeps a tie.
            int platnyOmezeni = -1;
            for (Object o : bl.readTO(WSFilters.eq(PARAM_K, parametr.getName()))) {
                Parametr p = (Parametr) o;
                // Example: objects {user U, report "R1"}. A value bound to U scores 1, a value
                // bound to U and "R1" scores 2 and wins, and a value bound to another user scores
                // -1.
                int omezeni = pocetOmezeni(p, properties, objects);
                if (omezeni > platnyOmezeni) {
                    platny = p;
                    platnyOmezeni = omezeni;
                }
            }
            return platny;
        }
    }

    /**
     * @return pocet vyplnenych omezeni hodnoty; -1, kdyz nektere omezeni neni mezi objekty
     */
    private static int pocetOmezeni(Parametr p, Set<String> properties, Object[] objects) {
        int omezeni = 0;
        for (String property : properties) {
            Object value = p.containsProperty(property) ? p.getValue(property) : null;
            // Any filled relation to another record counts as a restriction. Among plain values,
            // only a non-null report code does.
            if (value instanceof WSValueObject || value != null && KOD_REPORTU.equals(property)) {
                if (!obsahuje(objects, value)) {
                    return -1;
                }
                omezeni++;
            }
        }
        return omezeni;
    }

    private static boolean obsahuje(Object[] objects, Object value) {
        for (Object o : objects) {
            // Relations are compared ignoring the version, so an object loaded earlier still
            // matches the stored one.
            if (value instanceof WSValueObject ? ((WSValueObject) value).equalsIgnoreVersion(o) : value.equals(o)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return hodnota parametru platna bez omezeni na objekty; bez ulozene hodnoty vychozi
     * @throws WSBusinessRTException kdyz parametry nelze precist
     */
    private Object getValue(AbstractParametr parametr) {
        Parametr p;
        try {
            // No objects are passed, so every restricted value scores -1 and only an unrestricted
            // stored value can apply.
            p = getParametrItem(parametr);
        } catch (WSDaoException e) {
            throw new WSBusinessRTException("Parametr " + parametr.getName() + " nelze načíst", e);
        }
        Object value = p != null ? parametr.parseValue(p.getHodnota()) : parametr.getDefaultValue();
        LOG.debug("Parametr {} = {}", parametr, value);
        return value;
    }

    /**
     * @return textova hodnota parametru; {@code null}, kdyz neni nastavena
     */
    public String getStringValue(AbstractParametr parametr) {
        Object value = getValue(parametr);
        return value != null ? value.toString() : null;
    }

    /**
     * @return logicka hodnota parametru; bez ulozene hodnoty vychozi
     */
    public boolean getBooleanValue(AbstractParametr parametr) {
        // A null or non-Boolean value reads as false.
        return Boolean.TRUE.equals(getValue(parametr));
    }

    /**
     * @return parametr je zapnuty
     */
    public boolean isTrue(AbstractParametr parametr) {
        return getBooleanValue(parametr);
    }
}
