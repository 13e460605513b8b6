package cz.talretro.api;

/**
 * Evidence certifikatu pro EET.
 */
public interface CertifikatEetEvidence {
}
