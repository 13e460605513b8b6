/*
 * Both constructors delegate to AbstractKOdpoctuEvidenceHelper. The first takes the form, type and
 * name from the caller. The second is scoped to a DoklFak with its BL and evidence type, and fixes
 * form 8020, EvidenceType.CASTKY_K_ODPOCTU and the name castky-k-odpoctu.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.dok.DoklFak;

public class CastkyKOdpoctuEvidenceHelper extends AbstractKOdpoctuEvidenceHelper {

    public CastkyKOdpoctuEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    public CastkyKOdpoctuEvidenceHelper(CompanyContextImpl companyContext, DoklFak faktura,
            WSValueObjectBL<?> voBL, EvidenceType fakturaEvidence) {
        super(companyContext, faktura, voBL, fakturaEvidence, 8020, EvidenceType.CASTKY_K_ODPOCTU, "castky-k-odpoctu");
    }

}
