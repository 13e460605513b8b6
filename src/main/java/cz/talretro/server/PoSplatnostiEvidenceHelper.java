/*
 * Collects the inputs of a report on items past their due date and stores them on the
 * PoSplatnostiBLImpl business object of the request. Callers set the calculation date, the
 * accounting modules and six day-range criteria, and each setter converts its string input before
 * storing it. getVoBL calls rebuildParameters on that object before returning it, so the setters
 * should run before the object is fetched through getVoBL.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.PoSplatnostiEvidence;
import cz.talretro.api.RequestContext;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.vyk.impl.PoSplatnostiBLImpl;
import cz.talretro.util.WSFormatUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PoSplatnostiEvidenceHelper extends EvidenceHelper implements PoSplatnostiEvidence
{
	/**
	 * The six defaults are the business object's own KRITERIUM constants, so a range left blank
	 * here gets the business layer's default.
	 */
	private static final int DEFAULT_ROZMEZI_1 = PoSplatnostiBLImpl.KRITERIUM_1_DEFAULT_DAYS;
	private static final int DEFAULT_ROZMEZI_2 = PoSplatnostiBLImpl.KRITERIUM_2_DEFAULT_DAYS;
	private static final int DEFAULT_ROZMEZI_3 = PoSplatnostiBLImpl.KRITERIUM_3_DEFAULT_DAYS;
	private static final int DEFAULT_ROZMEZI_4 = PoSplatnostiBLImpl.KRITERIUM_4_DEFAULT_DAYS;
	private static final int DEFAULT_ROZMEZI_5 = PoSplatnostiBLImpl.KRITERIUM_5_DEFAULT_DAYS;
	private static final int DEFAULT_ROZMEZI_6 = PoSplatnostiBLImpl.KRITERIUM_6_DEFAULT_DAYS;

	public PoSplatnostiEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName)
	{
		super(companyContext, formId, evidenceType, evidenceName);
	}

	/**
	 * Uses super.getVoBL instead of the overridden getVoBL, so the setters can fetch the object
	 * without triggering rebuildParameters each time.
	 */
	private PoSplatnostiBLImpl getPoSplatnostiBL(RequestContext requestContext)
	{
		return (PoSplatnostiBLImpl) super.getVoBL(requestContext);
	}

	public void setDatumVypoctu(String datumVypoctu, RequestContext requestContext) throws WSBusinessException
	{
		Calendar datVypocet;
		try
		{
			datVypocet = WSFormatUtil.parseShortUrlDate(datumVypoctu);
		}
		catch (ParseException e)
		{
			throw new WSBusinessException(e.getMessage(), e);
		}
		final PoSplatnostiBLImpl poSplatnostiBL = getPoSplatnostiBL(requestContext);
		poSplatnostiBL.setDatVypocet(datVypocet);
	}

	public void setModuly(List<String> moduly, RequestContext requestContext) throws WSBusinessException
	{
		List<String> ucetniModuly = getPoSplatnostiBL(requestContext).getAktivniModuly();

		List<String> modulyKod = new ArrayList<String>();
		// Each requested name must appear among the active modules with the "modulUcetni." prefix,
		// e.g. "X" must be listed as "modulUcetni.X". The business object then receives the names
		// without the prefix.
		for (String modul : moduly)
		{
			String ucetniModulKod = "modulUcetni." + modul;
			if (ucetniModuly.contains(ucetniModulKod))
			{
				modulyKod.add(modul);
			}
			else
			{
				// The first unknown module ends the method before setModuly runs, so the modules
				// set earlier stay in place. An empty list sets an empty array.
				throw new WSObjectNotFoundException(modul, "modul");
			}
		}
		getPoSplatnostiBL(requestContext).setModuly(modulyKod.toArray(new String[0]));
	}

	public void setRozmezi(Map<String, String> rozmezi, RequestContext requestContext) throws WSBusinessException
	{
		String rozmezi1 = rozmezi.get("rozmezi1");
		String rozmezi2 = rozmezi.get("rozmezi2");
		String rozmezi3 = rozmezi.get("rozmezi3");
		String rozmezi4 = rozmezi.get("rozmezi4");
		String rozmezi5 = rozmezi.get("rozmezi5");
		String rozmezi6 = rozmezi.get("rozmezi6");

		// A null, empty or whitespace-only entry falls back to its default, and any other text
		// goes through Integer.parseInt, so non-numeric text throws NumberFormatException. For
		// example {"rozmezi1": "30"} gives 30 for criterion 1 and defaults for the other five.
		int kriterium1 = StringUtils.isNotBlank(rozmezi1) ? Integer.parseInt(rozmezi1) : DEFAULT_ROZMEZI_1;
		int kriterium2 = StringUtils.isNotBlank(rozmezi2) ? Integer.parseInt(rozmezi2) : DEFAULT_ROZMEZI_2;
		int kriterium3 = StringUtils.isNotBlank(rozmezi3) ? Integer.parseInt(rozmezi3) : DEFAULT_ROZMEZI_3;
		int kriterium4 = StringUtils.isNotBlank(rozmezi4) ? Integer.parseInt(rozmezi4) : DEFAULT_ROZMEZI_4;
		int kriterium5 = StringUtils.isNotBlank(rozmezi5) ? Integer.parseInt(rozmezi5) : DEFAULT_ROZMEZI_5;
		int kriterium6 = StringUtils.isNotBlank(rozmezi6) ? Integer.parseInt(rozmezi6) : DEFAULT_ROZMEZI_6;

		// validaceRozmezi sees all six final values, defaults included, before any of them is
		// stored.
		getPoSplatnostiBL(requestContext).validaceRozmezi(kriterium1, kriterium2, kriterium3, kriterium4, kriterium5, kriterium6);

		final PoSplatnostiBLImpl poSplatnostiBL = getPoSplatnostiBL(requestContext);
		poSplatnostiBL.setKriterium1(kriterium1);
		poSplatnostiBL.setKriterium2(kriterium2);
		poSplatnostiBL.setKriterium3(kriterium3);
		poSplatnostiBL.setKriterium4(kriterium4);
		poSplatnostiBL.setKriterium5(kriterium5);
		poSplatnostiBL.setKriterium6(kriterium6);
	}

	@Override
	public WSValueObjectBL getVoBL(RequestContext requestContext)
	{
		PoSplatnostiBLImpl poSplatnostiBL = getPoSplatnostiBL(requestContext);
		poSplatnostiBL.rebuildParameters();
		return poSplatnostiBL;
	}
}
