/*
 * Exposes the item set of a Smlouva or SmlouvaView parent as an evidence. The form id of the
 * business object passed to getCollection decides whether the external or the ordinary item set is
 * returned.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.dok.PolSmlouvy;
import cz.talretro.vo.dok.Smlouva;
import cz.talretro.vo.dok.SmlouvaView;

import java.util.HashSet;
import java.util.Set;

/**
 * Implementace evidence {@link PolSmlouvy}.
 */
public class PolSmlouvyEvidenceHelper extends EvidenceHelperWithParent<WSValueObject>
{

	/**
	 * Vytvari novou instanci evidence realizovanou timto helprem.
	 * 
	 * @param companyContext context
	 * @param formId formId
	 * @param evidenceType type
	 * @param evidenceName name
	 */
	public PolSmlouvyEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName)
	{
		super(companyContext, null, formId, evidenceType, evidenceName);
	}

	/**
	 * Konstruktor s parentem. 
	 * 
	 * @param companyContext companyContext
	 * @param formId formId
	 * @param parent parent
	 */
	public PolSmlouvyEvidenceHelper(CompanyContextImpl companyContext, int formId, WSValueObject parent)
	{
		// The constructor that takes a parent fixes the type to SMLOUVA_POLOZKA and uses that
		// type's path as the evidence name.
		super(companyContext, parent, formId, EvidenceType.SMLOUVA_POLOZKA, EvidenceType.SMLOUVA_POLOZKA.getPath());
	}

	private boolean isExterniPolozky(int formId)
	{
		// Form ids 4107 and 4104 select getPolozkySmlouvyExt, and any other id selects
		// getPolozkySmlouvy.
		return 4107 == formId || 4104 == formId;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Set<PolSmlouvy> getCollection(WSValueObjectBL voBL) throws WSBusinessException
	{
		int voBLFormId = voBL.getFormInfo().getId();
		if (getParent() instanceof Smlouva)
		{
			if (isExterniPolozky(voBLFormId))
			{
				return ((Smlouva) getParent()).getPolozkySmlouvyExt();
			}
			return ((Smlouva) getParent()).getPolozkySmlouvy();
		}
		else if (getParent() instanceof SmlouvaView)
		{
			if (isExterniPolozky(voBLFormId))
			{
				return ((SmlouvaView) getParent()).getPolozkySmlouvyExt();
			}
			return ((SmlouvaView) getParent()).getPolozkySmlouvy();
		}
		// Any other parent, null included, yields a new empty HashSet that can be modified.
		return new HashSet<PolSmlouvy>();
	}

}
