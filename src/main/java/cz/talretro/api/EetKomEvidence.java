package cz.talretro.api;

/**
 * Evidence komunikace s EET.
 */
public interface EetKomEvidence {
}
