/*
 * Lists the price groups belonging to a price-list header when used as its child, and an empty set
 * otherwise.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.cen.CenHlad;
import cz.talretro.vo.cen.SkupCen;

import java.util.HashSet;
import java.util.Set;

public class SkupCenEvidenceHelper extends EvidenceHelperWithParent<WSValueObject> {
	public SkupCenEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
		// The form-configured variant has no parent, so its collection is always empty.
		super(companyContext, null, formId, evidenceType, evidenceName);
	}

	public SkupCenEvidenceHelper(CompanyContextImpl companyContext, WSValueObject parent) {
		// The child variant uses fixed form 6026 with the price group type and path.
		super(companyContext, parent, 6026, EvidenceType.CENIKOVA_SKUPINA, EvidenceType.CENIKOVA_SKUPINA.getPath());
	}

	@Override
	protected Set<SkupCen> getCollection(WSValueObjectBL voBL) throws WSBusinessException {
		// Only a CenHlad parent yields groups; any other parent type, or null, gives a new empty
		// set.
		if (getParent() instanceof CenHlad) {
			return ((CenHlad) getParent()).getSkupinyCen();
		}
		return new HashSet<>();
	}
}
