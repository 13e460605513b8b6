package cz.talretro.api;

/**
 * Evidence klicu pro Finbricks.
 */
public interface CertifikatFinbricksEvidence {
}
