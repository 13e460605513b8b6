package cz.talretro.api;

/**
 * Evidence skladu.
 */
public interface SkladEvidence {
}
