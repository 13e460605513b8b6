package cz.talretro.api;

/**
 * Prehled pohybu na uctech.
 */
public interface PohybNaUctechEvidence {
}
