/*
 * Binds the ClenKonVykDph evidence interface to the generic EvidenceHelper; it adds no behaviour
 * and only forwards its constructor arguments.
 */
package cz.talretro.server;

import cz.talretro.api.ClenKonVykDphEvidence;
import cz.talretro.api.EvidenceType;

public class ClenKonVykDphEvidenceHelper extends EvidenceHelper implements ClenKonVykDphEvidence {

	public ClenKonVykDphEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

}
