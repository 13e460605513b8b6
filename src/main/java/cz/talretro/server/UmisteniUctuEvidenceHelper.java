/*
 * Serves the UMISTENI_UCTU sub-evidence of a Sestava and passes the parent Sestava to the BL each
 * time the BL is fetched.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RelationsConstants;
import cz.talretro.api.RequestContext;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.uses.impl.UmisteniUctuBLImpl;
import cz.talretro.vo.uses.Sestava;

public class UmisteniUctuEvidenceHelper extends SestavaSubEvidenceHelper {

	public UmisteniUctuEvidenceHelper(final CompanyContextImpl companyContext) {
		// Builds a helper with no parent Sestava and no parent type.
		this(companyContext, null, null);
	}

	public UmisteniUctuEvidenceHelper(final CompanyContextImpl companyContext, final Sestava parent,
			final EvidenceType parentType) {
		super(companyContext, 3108, EvidenceType.UMISTENI_UCTU,
				RelationsConstants.UMISTENI_UCTU, parent, parentType);
	}

	@Override
	public String getSubEvidenceCollectionName() throws WSBusinessException {
		return RelationsConstants.UMISTENI_UCTU;
	}

	@Override
	public WSValueObjectBL getVoBL(final RequestContext requestContext) {
		// The cast assumes the superclass returns an UmisteniUctuBLImpl for this form. The parent
		// is set on every call, so the returned BL always carries this helper's current Sestava,
		// which may be null.
		final UmisteniUctuBLImpl voBL = (UmisteniUctuBLImpl) super.getVoBL(requestContext);
		voBL.setSestava(getParent());
		return voBL;
	}

}
