package cz.talretro.api;

/**
 * Evidence uzivatelu.
 */
public interface UzivatelEvidence {
}
