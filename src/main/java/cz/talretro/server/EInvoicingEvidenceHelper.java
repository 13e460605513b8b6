/*
 * Adds to the base extra relations of each EInvoicing record one relation for the e-invoices
 * awaiting import. The relation is backed by a factory that builds a parent-bound
 * EFakturaKImportuEvidenceHelper.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.w.EInvoicing;

import java.util.Map;

public class EInvoicingEvidenceHelper extends EvidenceHelper {
    public EInvoicingEvidenceHelper(CompanyContextImpl context, int evidenceId, EvidenceType evidenceType, String evidenceCode) {
        super(context, evidenceId, evidenceType, evidenceCode);
    }

    @Override
    protected Map<WSRelation, EvidenceFactory> getExtraRelations(RequestArgs requestArgs, WSValueObjectBL voBL, WSValueObject wsVo) {
        Map<WSRelation, EvidenceFactory> relations = super.getExtraRelations(requestArgs, voBL, wsVo);

        // The lambda runs only when the relation is resolved, and it casts wsVo to EInvoicing, so
        // this helper must only serve EInvoicing objects.
        relations.put(new WSRelation(30089, "e-faktury-k-importu", ""), () -> new EFakturaKImportuEvidenceHelper(companyContext, (EInvoicing) wsVo));

        return relations;
    }
}
