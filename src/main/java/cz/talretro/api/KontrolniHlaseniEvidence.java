package cz.talretro.api;

/**
 * Evidence kontrolniho hlaseni DPH.
 */
public interface KontrolniHlaseniEvidence {
}
