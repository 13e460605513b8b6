package cz.talretro.api;

/**
 * Evidence clenu kontrolniho hlaseni DPH.
 */
public interface ClenKonVykDphEvidence {
}
