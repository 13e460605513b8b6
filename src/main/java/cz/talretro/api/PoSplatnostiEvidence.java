package cz.talretro.api;

/**
 * Prehled dokladu po splatnosti.
 */
public interface PoSplatnostiEvidence {
}
