/*
 * Stock card evidence that inherits summation behaviour but refuses recalculation of individual
 * stock cards.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.SkladKartaEvidence;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.skl.impl.SkladKartaBLImpl;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

public class SkladKartaEvidenceHelper extends SumaceEvidenceHelper implements SkladKartaEvidence {

	public SkladKartaEvidenceHelper(
			CompanyContextImpl companyContext, 
			int formId, 
			EvidenceType evidenceType, 
			String evidenceName
	) {
		super(companyContext, formId, evidenceType, evidenceName);
	}

	/**
	 * Always throws a business exception with a localized message; none of the arguments are used,
	 * so even a dry run fails.
	 */
	public void prepocetSkladu(RequestArgs args, String filterString, UriInfo ui, Request rq, boolean dryRun) throws WSBusinessException {
		WSValueObjectBL voBL = getVoBL(args.getRequestContext());
		SkladKartaBLImpl skBL = (SkladKartaBLImpl) voBL.getVoBL(7002);
		throw new WSBusinessException(skBL.getMessage("prepocetKaretNeniPodporovan",
				"Přepočet konkrétních skladových karet není podporován."));
	}

}
