/*
 * Helper for the PRICTENI_ROZDILU sub-evidence of a Sestava, built on SestavaSubEvidenceHelper
 * with a fixed form id, evidence type and relation name.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RelationsConstants;
import cz.talretro.api.RequestContext;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.uses.impl.PricteniRozdiluBLImpl;
import cz.talretro.vo.uses.Sestava;

public class PricteniRozdiluEvidenceHelper extends SestavaSubEvidenceHelper {
    public PricteniRozdiluEvidenceHelper(CompanyContextImpl companyContext) {
        // Without a sestava, the parent and its evidence type are passed on as null.
        this(companyContext, null, null);
    }
    
    public PricteniRozdiluEvidenceHelper(CompanyContextImpl companyContext, Sestava sestava, EvidenceType sestavaEvidence) {
        super(companyContext, 3109, EvidenceType.PRICTENI_ROZDILU, RelationsConstants.PRICTENI_ROZDILU, sestava, sestavaEvidence);
    }

    @Override
    public String getSubEvidenceCollectionName() throws WSBusinessException {
        return RelationsConstants.PRICTENI_ROZDILU;
    }
    
    @Override
    public WSValueObjectBL getVoBL(RequestContext requestContext) {
        // Each call rebinds the BL to the current parent sestava, so the returned BL works against
        // this helper's parent.
        PricteniRozdiluBLImpl voBl = (PricteniRozdiluBLImpl) super.getVoBL(requestContext);
        voBl.setSestava(getParent());
        return voBl;
    }
}
