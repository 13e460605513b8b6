package cz.talretro.api;

/**
 * Ucetni denik.
 */
public interface UcetniDenikEvidence {
}
