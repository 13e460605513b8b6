package cz.talretro.api;

/**
 * Evidence skladovych karet.
 */
public interface SkladKartaEvidence {
}
