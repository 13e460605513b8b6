package cz.talretro.service;

import java.util.function.Predicate;

/**
 * Start modulu majetku: overi, ze tridy formularu majetku jdou nacist.
 */
public final class MajetekModulInitializer {

    /**
     * A form belongs here by its BL class package. A form with a null BL class name throws
     * NullPointerException here.
     */
    static final Predicate<WSFormInfo> PATRI = fi -> fi.getBlClassName().startsWith("cz.talretro.service.maj.");

    private MajetekModulInitializer() {
    }

    public static void initialize() {
        // Non-strict: a missing class is only logged and start continues.
        UctoModulInitializer.initForms("majetek", PATRI, false);
    }
}
