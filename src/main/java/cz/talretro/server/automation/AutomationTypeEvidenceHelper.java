/*
 * Evidence helper for automation types that adds nothing to EvidenceHelper beyond declaring
 * AutomationTypeEvidence, and passes every constructor argument straight to the superclass.
 */
package cz.talretro.server.automation;

import cz.talretro.api.AutomationTypeEvidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.server.CompanyContextImpl;
import cz.talretro.server.EvidenceHelper;

public class AutomationTypeEvidenceHelper extends EvidenceHelper implements AutomationTypeEvidence {
	public AutomationTypeEvidenceHelper(final CompanyContextImpl companyContext, final int formId, final EvidenceType evidenceType, final String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}
}
