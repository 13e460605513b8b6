/*
 * Supplies the default month range for PrehledZamestnancuBLImpl and turns a chosen range into its
 * month filter with a title and a help id.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.PrehledZamestnancuEvidence;
import cz.talretro.api.RequestContext;
import cz.talretro.service.mzdy.impl.PrehledZamestnancuBLImpl;

import java.util.Calendar;

/**
 * Helper pro implementaci {@link PrehledZamestnancuEvidence}.
 * 
 */
public class PrehledZamestnancuEvidenceHelper extends EvidenceHelper implements PrehledZamestnancuEvidence
{

	/** Konstruktor.*/
	public PrehledZamestnancuEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName)
	{
		super(companyContext, formId, evidenceType, evidenceName);
	}

	public int getDefaultMesicOd()
	{
		// Months here are 1-based: Calendar.JANUARY is 0, so the default range runs from 1 to 12.
		return Calendar.JANUARY + 1;
	}

	public int getDefaultMesicDo()
	{
		return Calendar.DECEMBER + 1;
	}

	public void init(int mesicOd, int mesicDo, RequestContext requestContext)
	{
		PrehledZamestnancuBLImpl bl = (PrehledZamestnancuBLImpl) getVoBL(requestContext);
		String title;
		int helpId;
		// The full range 1 to 12 gets the whole-year label and help id 0. Other ranges index month
		// names from 0, so 3 to 5 joins names [2] and [4] with " - " and gets help id 40, while 4
		// to 4 gives one name and help id 4.
		if (mesicOd == Calendar.JANUARY + 1 && mesicDo == Calendar.DECEMBER + 1)
		{
			title = bl.getBundle().getLabelTitle("prehledMzdSlozCelyRok");
			helpId = 0;
		}
		else
		{
			String[] mesice = bl.getBundle().getMonthsUpperCase();
			title = mesice[mesicOd - 1] + (mesicOd != mesicDo ? " - " + mesice[mesicDo - 1] : "");
			helpId = mesicOd == mesicDo ? mesicOd : 40;
		}
		bl.setFilterMesice(new PrehledZamestnancuBLImpl.FilterMesic(title, mesicOd, mesicDo, helpId));
	}
	
}
