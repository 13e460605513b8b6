package cz.talretro.api;

/**
 * Evidence salda.
 */
public interface SaldoEvidence {
}
