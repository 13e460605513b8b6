package cz.talretro.api;

/**
 * Evidence certifikatu uzivatelu.
 */
public interface CertifikatEvidence {
}
