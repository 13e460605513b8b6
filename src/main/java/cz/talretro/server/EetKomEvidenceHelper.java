/*
 * Binds the EetKomEvidence interface to the generic evidence helper. The constructor only forwards
 * its arguments to the base class.
 */
package cz.talretro.server;

import cz.talretro.api.EetKomEvidence;
import cz.talretro.api.EvidenceType;

/**
 * Evidence {@link EetKom}.
 */
public class EetKomEvidenceHelper extends EvidenceHelper implements EetKomEvidence {
	public EetKomEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
		super(companyContext, formId, evidenceType, evidenceName);
	}
}
