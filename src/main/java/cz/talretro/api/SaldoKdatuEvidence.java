package cz.talretro.api;

/**
 * Saldo k datu.
 */
public interface SaldoKdatuEvidence {
}
