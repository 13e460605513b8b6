package cz.talretro.service;

import java.util.function.Predicate;

/**
 * Start modulu mezd: overi, ze tridy formularu mezd jdou nacist.
 */
public final class MzdyModulInitializer {

    /**
     * A form belongs to mzdy by its BL class package.
     */
    static final Predicate<WSFormInfo> PATRI = fi -> fi.getBlClassName().startsWith("cz.talretro.service.mzdy.");

    private MzdyModulInitializer() {
    }

    public static void initialize() {
        // Non-strict: a missing class is logged, not fatal.
        UctoModulInitializer.initForms("mzdy", PATRI, false);
    }
}
