/*
 * Supplies reservation sub-evidence and picks its form id from the HTTP request: a "cenik"
 * parameter wins over a "firma" parameter, and with neither the caller's form id is kept.
 * Reservations are read from the parent when it is a Cenik or an Adresar, and any other parent
 * gives an empty set.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.cen.Cenik;
import cz.talretro.vo.skl.Rezervace;

import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class RezervaceEvidenceHelper extends EvidenceHelperWithParent<WSValueObject> {

	public RezervaceEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName,
			HttpServletRequest request) {
		super(companyContext, null, specifyFormId(formId, request), evidenceType, evidenceName);
	}

	/**
	 * Static because it runs inside the super(...) call, before the instance exists; only the
	 * presence of a parameter counts, so an empty value such as "cenik=" still switches the form
	 * id.
	 */
	private static int specifyFormId(final int baseFormId, final HttpServletRequest request) {
		if (request.getParameter("cenik") != null) {
			return 7030;
		}

		if (request.getParameter("firma") != null) {
			return 7029;
		}

		return baseFormId;
	}

	@Override
	protected Set<Rezervace> getCollection(final WSValueObjectBL voBL) throws WSBusinessException {
		if (getParent() instanceof Cenik) {
			return ((Cenik) getParent()).getRezervace();
		}

		if (getParent() instanceof Adresar) {
			return ((Adresar) getParent()).getRezervace();
		}

		return Collections.emptySet();
	}
}
