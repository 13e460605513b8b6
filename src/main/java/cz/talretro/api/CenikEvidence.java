package cz.talretro.api;

/**
 * Evidence ceniku.
 */
public interface CenikEvidence {
}
