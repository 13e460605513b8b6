package cz.talretro.api;

/**
 * Prehled zamestnancu.
 */
public interface PrehledZamestnancuEvidence {
}
