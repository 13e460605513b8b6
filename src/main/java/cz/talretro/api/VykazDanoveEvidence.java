package cz.talretro.api;

/**
 * Danovy vykaz.
 */
public interface VykazDanoveEvidence {
}
