/*
 * Text evidence whose only change to the base helper is turning on suggestions.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.TextEvidence;

public class TextEvidenceHelper extends EvidenceHelper implements TextEvidence {

    public TextEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    /**
     * Suggest is offered for every request, whatever its arguments.
     */
    @Override
    public boolean supportsSuggest(RequestArgs requestArgs) {
        return true;
    }
}
