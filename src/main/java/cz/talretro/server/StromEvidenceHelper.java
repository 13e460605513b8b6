/*
 * Tree evidence whose one extra action reaches StromBLImpl through the current logic's
 * getVoBL(30012) and creates the primary price-list tree if it does not exist yet, passing null as
 * the argument.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestContext;
import cz.talretro.api.StromEvidence;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.w.impl.StromBLImpl;

public class StromEvidenceHelper extends EvidenceHelper implements StromEvidence {

    public StromEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    @Override
    public void createStromCeniku(RequestContext requestContext) throws WSBusinessException {
        StromBLImpl stromBL = (StromBLImpl) getVoBL(requestContext)
                .getVoBL(30012);
        stromBL.createPrimarniStromCenikuIfNotExists(null);
    }
}
