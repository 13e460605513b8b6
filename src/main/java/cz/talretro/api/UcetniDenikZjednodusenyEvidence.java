package cz.talretro.api;

/**
 * Zjednoduseny ucetni denik.
 */
public interface UcetniDenikZjednodusenyEvidence {
}
