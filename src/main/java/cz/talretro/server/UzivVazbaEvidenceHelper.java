/*
 * Exposes the uzivatelske-vazby sub-evidence, whose rows are VazbaView records read through the BL
 * for form 30029 and scoped to a master object. When both a parent and its evidence type are
 * known, the view BL receives the parent's view form id and the parent id before it reads. A
 * lookup by primary key without a parent first rebuilds the parent from the stored Vazba: it reads
 * the Vazba, takes the form of its A side from the bean key, loads that object and derives its
 * evidence type. Paging is not offered, so lists come back whole.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.SubEvidence;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.vyk.impl.VazbaViewBLImpl;
import cz.talretro.service.w.impl.VazbaBLImpl;
import cz.talretro.service.w.impl.VazbaTypBLImpl;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.vyk.VazbaView;
import cz.talretro.vo.w.Vazba;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UzivVazbaEvidenceHelper extends EvidenceHelperWithParent<WSValueObject> implements SubEvidence {

	private static final Logger LOG = LoggerFactory.getLogger(UzivVazbaEvidenceHelper.class);

	/**
	 * Not final because getByPK fills it in when the helper was built without a parent.
	 */
	private EvidenceType parentEvidenceType;

	public UzivVazbaEvidenceHelper(final CompanyContextImpl companyContext) {
		this(companyContext, null, null);
	}

	public UzivVazbaEvidenceHelper(final CompanyContextImpl companyContext, final WSValueObject parent,
			final EvidenceType parentEvidenceType) {
		super(companyContext, parent, 30029, EvidenceType.VAZBA, "uzivatelske-vazby");
		this.parentEvidenceType = parentEvidenceType;
	}

	@Override
	public String getSubEvidenceCollectionName() throws WSBusinessException {
		return "uzivatelske-vazby";
	}

	@Override
	public List<VazbaView> getCollection(final WSValueObjectBL voBL) throws WSBusinessException {
		LOG.trace("getCollection(voBL={})", voBL);
		return getVazbaViewBLForMasterObject(voBL).readAll();
	}

	@Override
	public WSValueObject getByPK(final WSValueObjectBL voBL, final Long id) throws WSBusinessException {
		LOG.debug("getByPK(voBL={}, id={})", voBL, id);
		// If master object is present, item can be read by PK without specifying its full definition (
		// in case there is no ambiguity with item key ), but for listing items has to be determined ( when unknown )

		if (!hasParent() && id <= Integer.MAX_VALUE) {
			final VazbaBLImpl vazbaBl = (VazbaBLImpl) voBL.getVoBL(30028);
			final VazbaTypBLImpl vazbaTypBl = (VazbaTypBLImpl) voBL
					.getVoBL(30027);
			// A missing Vazba raises a NullPointerException whose message carries the pk, instead
			// of returning null.
			final Vazba vazba = Objects.requireNonNull(vazbaBl.findByPk(id.intValue()),
					"Vazba not found, pk: " + id);
			final VazbaTypBLImpl.VazbaBeanKey beanKey = vazbaTypBl.getBeanKey(vazba.getBeanKeyA());
			final int masterFormId = beanKey.getFormInfo().getId();
			final WSValueObjectBL masterBl = voBL.getVoBL(masterFormId);
			setParent(masterBl.findByPk(vazba.getIdTabA()));
			parentEvidenceType = EvidenceTypeMapping.getEvidenceTypeForVoBL(masterBl);
		}

		// The view BL is obtained after the parent may have been set above, so the lookup runs
		// against the master object just resolved.
		return super.getByPK(getVazbaViewBLForMasterObject(voBL), id);
	}

	private VazbaViewBLImpl getVazbaViewBLForMasterObject(final WSValueObjectBL voBL) {
		LOG.debug("getVazbaViewBLForMasterObject(voBL={})", voBL);
		final VazbaViewBLImpl vvBL = (VazbaViewBLImpl) voBL.getVoBL(30029);
		// Both a parent and its type are needed to compute the master form; if either is missing,
		// the view BL is returned without a master object being set in this call.
		if (hasParent() && parentEvidenceType != null) {
			final int parentFormId = EvidenceTypeMapping.getViewFormIdForEvidenceType(parentEvidenceType);
			vvBL.setMasterObject(parentFormId, getParentId());
		}
		return vvBL;
	}

	@Override
	public boolean supportPaging(final RequestArgs requestArgs) throws WSBusinessException {
		return false;
	}

	public boolean isParentRequired() {
		return false;
	}

	public EvidenceType getParentEvidenceType() {
		return parentEvidenceType;
	}

}
