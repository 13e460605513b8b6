package cz.talretro.service;

import cz.talretro.config.WSBundle;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start modulu ucetnictvi: nacte vychozi jazykovy balicek a overi, ze tridy value objektu a
 * business logiky vsech formularu modulu (formulare, ktere nepatri mzdam ani majetku) jdou
 * nacist.
 */
public final class UctoModulInitializer {

    private static final Logger LOG = LoggerFactory.getLogger(UctoModulInitializer.class);

    private UctoModulInitializer() {
    }

    /**
     * @param strict {@code true} = formular s chybejici tridou start zastavi; {@code false} = jen
     *               se zapise do logu
     */
    public static void initialize(boolean strict) {
        // Called for its effect: the default bundle is loaded before forms are checked.
        WSBundle.getDefaultBundle();
        // Ucto takes every form the other two modules don't claim, so no form belongs to two
        // modules.
        initForms("ucto", fi -> !MzdyModulInitializer.PATRI.test(fi) && !MajetekModulInitializer.PATRI.test(fi), strict);
    }

    /**
     * Nacte tridy formularu modulu.
     *
     * @throws IllegalStateException kdyz trida chybi a {@code strict}
     */
    static void initForms(String modul, Predicate<WSFormInfo> patri, boolean strict) {
        int count = 0;
        for (WSFormInfo fi : WSFormInfoSettings.getFormInfos()) {
            if (!patri.test(fi)) {
                continue;
            }
            count++;
            // The VO and BL classes are checked separately, and a null name is skipped.
            for (String className : new String[]{fi.getVoClassName(), fi.getBlClassName()}) {
                try {
                    if (className != null) {
                        // forName also initializes the class, so a failing static initializer
                        // shows up here.
                        Class.forName(className);
                    }
                } catch (ClassNotFoundException | LinkageError e) {
                    if (strict) {
                        throw new IllegalStateException("Formular " + fi.getId() + ": trida " + className + " chybi", e);
                    }
                    LOG.error("Formular {} modulu {}: trida {} chybi", fi.getId(), modul, className);
                }
            }
        }
        // The count includes forms whose classes were missing.
        LOG.info("Modul {}: {} formularu", modul, count);
    }
}
