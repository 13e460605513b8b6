package cz.talretro.api;

/**
 * Evidence faktur.
 */
public interface FakturaEvidence {
}
