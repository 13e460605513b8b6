/*
 * A sub-evidence helper for the DOPORUCENI evidence, reported under a ZALOHA_K_ODPOCTU parent. The
 * three-argument constructor binds a ZalohaKOdpoctu and its BL and takes the invoice from that BL.
 * getVoBL then puts the invoice into every DoporuceniBLImpl it returns, plus the advance and
 * deduction amounts when a ZalohaKOdpoctu is bound.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SubEvidence;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DoporuceniBLImpl;
import cz.talretro.service.dok.impl.ZalohaKOdpoctuBLImpl;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.ZalohaKOdpoctu;

public class DoporuceniEvidenceHelper extends EvidenceHelper implements SubEvidence {
	private final ZalohaKOdpoctu zaloha;
	private final DoklFak faktura;

	private final ZalohaKOdpoctuBLImpl kOdpoctuBl;
	
	public DoporuceniEvidenceHelper(CompanyContextImpl companyContextImpl, int formId, EvidenceType evType, String evName) {
		super(companyContextImpl, formId, evType, evName);
		// With this constructor all three fields stay null, so getParent returns null and getVoBL
		// sets a null invoice.
		faktura = null;
		zaloha = null;
		kOdpoctuBl = null;
	}

	public DoporuceniEvidenceHelper(CompanyContextImpl companyContextImpl, ZalohaKOdpoctu zaloha, WSValueObjectBL<?> voBL) { //NOSONAR
		super(companyContextImpl, 8021, EvidenceType.DOPORUCENI, "doporuceni");
		this.kOdpoctuBl = (ZalohaKOdpoctuBLImpl) voBL;
		this.zaloha = zaloha; //NOSONAR
		// The invoice is read once, at construction, not on each getVoBL call.
		faktura = kOdpoctuBl.getDoklad();
	}

	@Override
	public boolean hasParent() {
		return true;
	}

	@Override
	public WSIdable getParent() {
		// The parent returned is the invoice, while the parent type reported is ZALOHA_K_ODPOCTU.
		return faktura;
	}

	@Override
	public EvidenceType getParentEvidenceType() {
		return EvidenceType.ZALOHA_K_ODPOCTU;
	}

	@Override
	public boolean isParentRequired() {
		return true;
	}

	@Override
	public String getSubEvidenceCollectionName() throws WSBusinessException {
		return this.evidenceName;
	}

	@Override
	public WSValueObjectBL getVoBL(RequestContext requestContext) {
		// The cast expects the base BL for this evidence to be a DoporuceniBLImpl, and the setters
		// run on each call so the returned BL carries the bound context.
		DoporuceniBLImpl voBL = (DoporuceniBLImpl) super.getVoBL(requestContext);
		voBL.setFaktura(faktura);
		// Only zaloha is checked; faktura is set even when it is null.
		if (zaloha != null) {
			voBL.setZaloha(zaloha.getZaloha());
			voBL.setCastkyOdpocet(zaloha.getCastkyOdpocet());
		}
		return voBL;
	}

	@Override
    protected boolean supportsIdsAndFilters() {
        return false;
    }
}
