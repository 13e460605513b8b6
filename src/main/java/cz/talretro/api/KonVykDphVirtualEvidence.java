package cz.talretro.api;

/**
 * Virtualni evidence kontrolniho hlaseni DPH.
 */
public interface KonVykDphVirtualEvidence {
}
