package cz.talretro.api;

/**
 * Prehled cen pro odberatele nebo cenovou skupinu.
 */
public interface CenyViewEvidence {
}
