package cz.talretro.api;

/**
 * Pokladni nebo bankovni kniha.
 */
public interface PoklOrBanKnihaEvidence {
}
