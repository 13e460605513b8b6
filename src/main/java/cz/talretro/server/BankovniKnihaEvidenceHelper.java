/*
 * Book evidence helper that passes form number 13008 to the shared pokladni/bankovni base class
 * and adds nothing else.
 */
package cz.talretro.server;

import cz.talretro.api.PoklOrBanKnihaEvidence;

public class BankovniKnihaEvidenceHelper extends PokladniOrBankovniKnihaEvidenceHelper implements PoklOrBanKnihaEvidence {
	public BankovniKnihaEvidenceHelper(CompanyContextImpl companyContext) {
		super(companyContext, 13008);
	}

}
