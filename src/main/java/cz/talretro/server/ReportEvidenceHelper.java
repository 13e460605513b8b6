/*
 * Supplies the report sub-evidence of a parent record with a fixed form id and the REPORT evidence
 * type, names its sub-collection "reporty", and reads the reports only from a Dotaz parent.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.util.TalretroCollectionUtils;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.w.Dotaz;
import cz.talretro.vo.w.Report;

import java.util.Collections;
import java.util.Set;

public class ReportEvidenceHelper extends EvidenceHelperWithParent<WSValueObject> {

	public ReportEvidenceHelper(CompanyContextImpl companyContext, final WSValueObject parent) {
		super(companyContext, parent, 1035, EvidenceType.REPORT, EvidenceType.REPORT.getPath());
	}

	@Override
	public String getSubEvidenceCollectionName() throws WSBusinessException {
		return "reporty";
	}

	@Override
	protected Set<Report> getCollection(final WSValueObjectBL voBL) throws WSBusinessException {
		// instanceof is false for null, so a missing parent falls through to the empty set as
		// well; the Dotaz's report set is passed through defaultCollection with an empty-set
		// supplier.
		if (getParent() instanceof Dotaz) {
			return TalretroCollectionUtils.defaultCollection(((Dotaz) getParent()).getReporty(), Collections::emptySet);
		}

		return Collections.emptySet();
	}
}
