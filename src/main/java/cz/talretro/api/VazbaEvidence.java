package cz.talretro.api;

/**
 * Evidence vazeb dokladu.
 */
public interface VazbaEvidence {
}
