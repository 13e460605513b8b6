package cz.talretro.api;

/**
 * Evidence skupin zbozi.
 */
public interface SkupZboziEvidence {
}
