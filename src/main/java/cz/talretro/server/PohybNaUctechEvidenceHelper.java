/*
 * Holds a chosen StavZauctovani on the helper and applies it to the PohybyNaUctechBLImpl business
 * object in initSql, which then calls rebuildParameters. For this reason setStavZauctovani must be
 * called before initSql for the state to take effect.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.PohybNaUctechEvidence;
import cz.talretro.api.RequestContext;
import cz.talretro.api.StavZauctovani;
import cz.talretro.service.vyk.impl.PohybyNaUctechBLImpl;

/**
 * Implementace {@link PohybNaUctechEvidence}
 * 
 */
public class PohybNaUctechEvidenceHelper extends EvidenceHelper implements PohybNaUctechEvidence
{
	private StavZauctovani stavZauctovani;

	/**
	 * Konstruktor.
	 * 
	 * @param companyContext companyContext
	 * @param formId formId
	 * @param evidenceType evidenceType
	 * @param evidenceName evidenceName
	 */
	public PohybNaUctechEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName)
	{
		super(companyContext, formId, evidenceType, evidenceName);
	}

	/**
	 * @see cz.talretro.api.PohybNaUctechEvidence#setStavZauctovani(cz.talretro.api.StavZauctovani)
	 */
	public void setStavZauctovani(StavZauctovani stavZauctovani)
	{
		this.stavZauctovani = stavZauctovani;
	}

	/**
	 * @see cz.talretro.api.PohybNaUctechEvidence#initSql(RequestContext)
	 */
	public void initSql(RequestContext requestContext)
	{
		PohybyNaUctechBLImpl pohybyBL = (PohybyNaUctechBLImpl)getVoBL(requestContext);
		// A null state, which is the initial value, leaves the business object's own state
		// unchanged.
		if (stavZauctovani != null)
		{
			pohybyBL.setStavZauctovani(stavZauctovani);
		}
		pohybyBL.rebuildParameters();
	}

}
