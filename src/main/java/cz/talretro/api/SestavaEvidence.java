package cz.talretro.api;

/**
 * Evidence sestav.
 */
public interface SestavaEvidence {

    /** Druh sestav k vyberu: standardni nebo uzivatelske. */
    enum SestavaType {
        /**
         * STANDARD selects the standard statements, USER the user-defined ones.
         */
        STANDARD,
        USER
    }
}
