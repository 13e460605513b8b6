package cz.talretro.api;

/**
 * Evidence inventur.
 */
public interface InventuraEvidence {
}
