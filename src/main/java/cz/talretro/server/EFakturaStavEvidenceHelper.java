/*
 * Exposes the e-invoicing state of one invoice (DoklFak) as a sub-evidence of that invoice. The
 * parent-bound constructor stores the invoice, the parent's evidence type and the invoice's BL.
 * getVoBL hands the invoice and the BL to EFakturaStavBLImpl each time the BL is obtained. An
 * instance can't be addressed by id: only an empty id reaches the base lookup.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RelationsConstants;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SubEvidence;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.service.dok.impl.EFakturaStavBLImpl;
import cz.talretro.util.WSStringUtils;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.dok.DoklFak;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

public class EFakturaStavEvidenceHelper extends EvidenceHelper implements SubEvidence {
    /**
     * All three fields stay null under the generic constructor.
     */
    private final DoklFak faktura;
    private final EvidenceType fakturaEvidence;
    private final DoklFakBLImpl doklFakBL;

    public EFakturaStavEvidenceHelper(CompanyContextImpl context, int evidenceId, EvidenceType evidenceType, String evidenceCode) {
        super(context, evidenceId, evidenceType, evidenceCode);
        this.faktura = null;
        this.fakturaEvidence = null;
        this.doklFakBL = null;
    }

    public EFakturaStavEvidenceHelper(CompanyContextImpl context, DoklFak faktura, WSValueObjectBL<?> voBL, EvidenceType fakturaEvidence) {
        // The evidence id 8023 and the relation code are fixed, whatever fakturaEvidence the
        // caller passes.
        super(context, 8023, EvidenceType.E_FAKTURA_STAV, RelationsConstants.STAV_E_FAKTURACE);
        this.faktura = faktura;
        this.fakturaEvidence = fakturaEvidence;
        // The caller must pass the invoice's BL, because it is cast to DoklFakBLImpl here.
        this.doklFakBL = (DoklFakBLImpl) voBL;
    }

    /**
     * This returns true even under the generic constructor, where faktura is null.
     */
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
    public boolean isIncludedInAllRelations() {
        return false;
    }

    @Override
    public String getSubEvidenceCollectionName() throws WSBusinessException {
        return evidenceName;
    }

    @Override
    public WSValueObjectBL getVoBL(RequestContext context) {
        // The override is called from getInstanceObjectId too, so every BL handed out is first
        // bound to this helper's invoice and its BL. Under the generic constructor both values are
        // null.
        EFakturaStavBLImpl voBl = (EFakturaStavBLImpl) super.getVoBL(context);

        voBl.setDoklad(faktura, doklFakBL);

        return voBl;
    }

    @Override
    public Object getInstanceObjectId(String id, Request req, UriInfo uriInfo, boolean noRedirect, RequestArgs requestArgs) throws WSBusinessException {
        // A null or empty id is left to the base implementation.
        if (WSStringUtils.isEmpty(id)) {
            return super.getInstanceObjectId(id, req, uriInfo, noRedirect, requestArgs);
        }

        // Any non-empty id fails with an UnsupportedOperationException that carries the localized
        // filterIdUnsupported message, not with a WSBusinessException.
        throw new UnsupportedOperationException(getVoBL(requestArgs.getRequestContext()).getMessage(
                "filterIdUnsupported",
                "Tato evidence nepodporuje identifikátory ani filtrování záznamů."
        ));
    }
}
