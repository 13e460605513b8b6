/*
 * Evidence helper for ZALOHA_K_ODPOCTU. It can be built generically from a form, evidence type and
 * name, or as the child of a DoklFak invoice with form 8019 and the name "zalohy-k-odpoctu". It
 * extends the superclass's extra relations with a "doporuceni" relation to
 * DoporuceniEvidenceHelper.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.ZalohaKOdpoctu;

import java.util.Map;

public class ZalohyKOdpoctuEvidenceHelper extends AbstractKOdpoctuEvidenceHelper {

    public ZalohyKOdpoctuEvidenceHelper(
            CompanyContextImpl companyContext,
            int formId,
            EvidenceType evidenceType,
            String evidenceName
    ) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    public ZalohyKOdpoctuEvidenceHelper(
            CompanyContextImpl companyContext,
            DoklFak faktura,
            WSValueObjectBL<?> voBL,
            EvidenceType fakturaEvidence
    ) {
        super(companyContext, faktura, voBL, fakturaEvidence, 8019,
                EvidenceType.ZALOHA_K_ODPOCTU, "zalohy-k-odpoctu");
    }

    @Override
    protected Map<WSRelation, EvidenceHelper.EvidenceFactory> getExtraRelations(RequestArgs requestArgs, WSValueObjectBL voBL,
                                                                                WSValueObject parent) {

        // The superclass map is extended and returned, so the relations it already defines stay in
        // place.
        Map<WSRelation, EvidenceHelper.EvidenceFactory> relations = super.getExtraRelations(requestArgs, voBL, parent);
        // The factory creates a new DoporuceniEvidenceHelper on each invocation, and it casts
        // parent to ZalohaKOdpoctu only at that point, not when the map is built.
        relations.put(new WSRelation(8021, "doporuceni", ""),
                      () -> new DoporuceniEvidenceHelper(this.companyContext, (ZalohaKOdpoctu) parent, voBL));
        return relations;
    }
}
