/*
 * Lists the goods groups of a price-list header when used as its child, and recalculates pricing
 * on the price list for goods groups chosen by a filter. The recalculation attaches the filter to
 * the 6001 business layer and then updates each group that layer reads, inside one business task.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.SkupZboziEvidence;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.cen.impl.SkupZbozBLImpl;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.cen.CenHlad;
import cz.talretro.vo.cen.SkupZboz;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

public class SkupZbozEvidenceHelper extends EvidenceHelperWithParent<WSValueObject> implements SkupZboziEvidence {
	public SkupZbozEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
		super(companyContext, null, formId, evidenceType, evidenceName);
	}

	/**
	 * The child variant uses fixed form 6001 with the goods group type and path.
	 */
	public SkupZbozEvidenceHelper(CompanyContextImpl companyContext, WSValueObject parent) {
		super(companyContext, parent, 6001, EvidenceType.SKUPINA_ZBOZI, EvidenceType.SKUPINA_ZBOZI.getPath());
	}

	@Override
	protected Set<SkupZboz> getCollection(WSValueObjectBL voBL) throws WSBusinessException {
		// Only a CenHlad parent yields goods groups; any other parent type, or null, gives a new
		// empty set.
		if (getParent() instanceof CenHlad) {
			return ((CenHlad) getParent()).getSkupinyZbozi();
		}
		return new HashSet<>();
	}

	/**
	 * Aktualizuje cenotvorbu na ceníku pro všechny skupiny zboží odpovídající filtru.
	 */
	public void spoctiCeny(final String filterString, RequestArgs args, Request r, UriInfo ui) throws WSBusinessException {
		WSValueObjectBL voBL = getVoBL(args.getRequestContext());
		final SkupZbozBLImpl skupZbozBL = (SkupZbozBLImpl) voBL.getVoBL(6001);
		// The filter is attached to the same layer instance whose readAll runs inside the task, so
		// this call has to come first.
		addFilterToBL(filterString, skupZbozBL, args, r, ui);
		// Reading the groups and updating all of them run within a single business task; the task
		// returns null because no result is needed.
		skupZbozBL.doBusinessTask(() -> {
			List<SkupZboz> skupZbozs = skupZbozBL.readAll();
			for (SkupZboz skupZboz : skupZbozs) {
				skupZbozBL.updateCenotvorbuNaCeniku(skupZboz);
			}
			return null;
		});

	}
}
