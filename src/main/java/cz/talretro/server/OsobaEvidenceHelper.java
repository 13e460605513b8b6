package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;

/**
 * Extension for Osoba API, implementing the {@link #supportsSuggest(cz.talretro.api.RequestArgs)} method.
 */
public class OsobaEvidenceHelper extends EvidenceHelper {

    public OsobaEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    /**
     * Implementation of Osoba specific check, if this evidence supports suggest filters.
     * <br>
     * Suggest is supported only when the user has read privilege for this evidence.
     */
    @Override
    public boolean supportsSuggest(RequestArgs requestArgs) {
        // Suggest depends only on the read privilege for this evidence's formId, and no other
        // condition is checked.
        return getVoBL(requestArgs.getRequestContext()).getProject().hasReadPrivilege(formId);
    }
}
