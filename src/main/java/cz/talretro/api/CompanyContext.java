package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.EnumSet;
import java.util.Set;

/**
 * Kontext jedne firmy serveru: jeji evidence, prava uzivatelu a texty.
 */
public interface CompanyContext {

    /**
     * Ignorovane evidence: evidence elektronicke evidence trzeb (EET), ktera je vypnuta. Server je
     * vynechava ze seznamu evidenci, z metadat i z prav, dokud je parametr
     * IGNORED_EVIDENCES_ENABLED nepovoli.
     */
    Set<EvidenceType> IGNORED_EVIDENCES = EnumSet.of(EvidenceType.EET_KOMUNIKACE, EvidenceType.CERTIFIKAT_EET);

    Object getWorkflowManager() throws WSBusinessException;

    String getCompanyId();

    String getInstanceId();

    /**
     * @return klic firmy, jednoznacny pres vsechny instance serveru
     */
    String getKey();

    CustomButtonProvider getCustomButtonProvider();

    Evidence getEvidence(EvidenceType evidenceType, String evidenceName);

    boolean canAccessEvidence(UserContext userContext, EvidenceType evidenceType);

    String getLang(UserContext userContext, String group, String msg);

    ProjectHelper getProjectHelper(UserContext userContext);

    boolean isUserBlocked(UserContext userContext);

    /**
     * The same set drives the evidence list, the metadata and the permissions. Changing
     * IGNORED_EVIDENCES therefore hides or shows an evidence in all three at once.
     */
    static boolean isEvidenceIgnoredInEvidenceList(final EvidenceType evidenceType) {
        return IGNORED_EVIDENCES.contains(evidenceType);
    }

    static boolean isEvidenceIgnoredInMetadata(final EvidenceType evidenceType) {
        return IGNORED_EVIDENCES.contains(evidenceType);
    }

    /**
     * @param evidencePath cesta evidence z URL (kterakoli z cest evidence, viz {@link EvidenceType#matchesPath})
     */
    static boolean isEvidenceIgnoredInPermissions(final String evidencePath) {
        // The URL may name the evidence by any of its paths. CERTIFIKAT_EET is caught both as
        // "certifikat-eet" and as "eet-certificate".
        for (EvidenceType evidenceType : IGNORED_EVIDENCES) {
            if (evidenceType.matchesPath(evidencePath)) {
                return true;
            }
        }
        // A null path matches no evidence and ends here.
        return false;
    }
}
