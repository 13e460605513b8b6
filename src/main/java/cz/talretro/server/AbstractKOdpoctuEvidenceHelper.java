/*
 * Helper for records that sit under an invoice (DoklFak). The second constructor stores the
 * invoice, its evidence type and its BL, and getVoBL passes them to each BL it returns, so that BL
 * works within that invoice. The helper reports itself as a sub-evidence that needs a parent, uses
 * the relation name passed in as its collection name, and turns off ID and filter support.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SubEvidence;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.AbstractKOdpoctuBLImpl;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.dok.DoklFak;

public abstract class AbstractKOdpoctuEvidenceHelper extends EvidenceHelper implements SubEvidence {

    private final DoklFak faktura;
    private final EvidenceType fakturaEvidence;
    private final DoklFakBLImpl doklFakBL;

    /**
     * This constructor takes no parent. The parent, parent type and invoice BL stay null, so
     * getVoBL later passes nulls to setDoklad.
     */
    public AbstractKOdpoctuEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType,
            String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
        this.faktura = null;
        this.fakturaEvidence = null;
        this.doklFakBL = null;
    }

    public AbstractKOdpoctuEvidenceHelper(CompanyContextImpl companyContext, DoklFak faktura,
            WSValueObjectBL<?> voBL, EvidenceType fakturaEvidence, int formId, EvidenceType evidenceType, String relationName) {
        super(companyContext, formId, evidenceType, relationName);
        this.faktura = faktura;
        this.fakturaEvidence = fakturaEvidence;
        // This cast throws ClassCastException unless the BL is a DoklFakBLImpl. A null value
        // passes through.
        this.doklFakBL = (DoklFakBLImpl)voBL;
    }

    public boolean hasParent() {
        return true;
    }

    @Override
    public WSIdable getParent() {
        return faktura;
    }

    public EvidenceType getParentEvidenceType() {
        return fakturaEvidence;
    }

    public boolean isParentRequired() {
        return true;
    }

    @Override
    public String getSubEvidenceCollectionName() throws WSBusinessException {
        return evidenceName;
    }

    @SuppressWarnings("unchecked")
    @Override
    public WSValueObjectBL getVoBL(RequestContext requestContext) {
        // The superclass BL must be an AbstractKOdpoctuBLImpl or this cast throws. setDoklad runs
        // on every call, so each returned BL carries this helper's invoice.
        AbstractKOdpoctuBLImpl<?> voBL =
                (AbstractKOdpoctuBLImpl<?>)super.getVoBL(requestContext);
        voBL.setDoklad(faktura, doklFakBL);
        return voBL;
    }

    @Override
    protected boolean supportsIdsAndFilters() {
        return false;
    }

}
