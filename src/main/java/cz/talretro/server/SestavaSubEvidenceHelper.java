/*
 * Serves a sub-form tied to a single Sestava. It keeps that parent and the parent's evidence type,
 * always requires a parent and does not allow addressing records by ids or filters.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.SubEvidence;
import cz.talretro.vo.uses.Sestava;

/**
 * Zpřístupní podřízený formulář Sestavy, např. UmisteniUctu
 */
public class SestavaSubEvidenceHelper extends EvidenceHelper implements SubEvidence {
	private final Sestava parent;
	private final EvidenceType parentType;

	public SestavaSubEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName, Sestava sestava, EvidenceType parentType) {
		super(companyContext, formId, evidenceType, evidenceName);
		this.parent = sestava;
		this.parentType = parentType;
	}

	public boolean hasParent() {
		return getParent() != null;
	}

	@Override
	public Sestava getParent() {
		return parent;
	}

	public EvidenceType getParentEvidenceType() {
		return parentType;
	}

	/**
	 * Returns true unconditionally, so this sub-form cannot be used without its parent set.
	 */
	public boolean isParentRequired() {
		return true;
	}

	/**
	 * Returning false turns off id and filter selection; records are reached only through the
	 * parent.
	 */
	@Override
	protected boolean supportsIdsAndFilters() {
		return false;
	}


}
