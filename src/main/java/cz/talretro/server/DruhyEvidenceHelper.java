/*
 * Builds per-country form data from the project's VAT country codes, each with localized kinds,
 * its matching reports and XML and PDF support flags. The overload with year, month and quarter
 * first builds that list, then fills each country's parameter map with coefficients read from the
 * PriznaniDphBLImpl layer. Subclasses supply the localized kinds through getDruhy.
 */
package cz.talretro.server;

import cz.talretro.api.Druh;
import cz.talretro.api.FormData;
import cz.talretro.api.ReportDescriptor;
import cz.talretro.api.RequestContext;
import cz.talretro.api.StatDph;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSLocalizedBL;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.adr.impl.StatBLImpl;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.service.vyk.impl.PriznaniDphBLImpl;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.vo.adr.Stat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DruhyEvidenceHelper extends VirtualEvidenceHelper {

	
	/**
	 * Keys of the parameter map that getParams fills for the CZ entry.
	 */
	public static final String VYPORADACI_KOEFICIENT = "vyporadaciKoeficient";
	public static final String ZALOHOVY_KOEFICIENT = "zalohovyKoeficient";

	protected DruhyEvidenceHelper(CompanyContextImpl companyContext, int formId) {
		super(companyContext, formId);
	}

	FormData getFormData(WSValueObjectBL voBL, Map<String, String[]> druhyMap, 
			List<String> xmlSupportedStaty, RequestContext requestContext, Integer rok, Integer mesic, 
			Integer ctvrtleti) throws WSBusinessException {
		// The business layer is fetched before the base overload runs; the lambda then uses it for
		// every country.
		PriznaniDphBLImpl bl = (PriznaniDphBLImpl) voBL.getVoBL(24011);
		FormData result=getFormData(voBL, druhyMap, xmlSupportedStaty, requestContext);
		result.getStatyDph().forEach(statDph -> {
			Map<String, Object> params=getParams(bl, rok,mesic,ctvrtleti,statDph);
			statDph.setParametry(params);
		});
		return result;
	}

	FormData getFormData(WSValueObjectBL voBL, Map<String, String[]> druhyMap, 
			List<String> supportedStaty, RequestContext requestContext) throws WSBusinessException {
		List<StatDph> staty = new ArrayList<>();
		StatBLImpl statBL = (StatBLImpl) voBL.getVoBL(20004);
		UctoProject project = statBL.getUctoProject();
		Collection<ReportDescriptor> reporty = getReports(requestContext);
		// A country code missing from druhyMap gets an empty kind list instead of failing.
		for (String stat : project.getStatyDphKody()) {
			String[] druhy = druhyMap.get(stat);
			List<ReportDescriptor> reportyProStat = null;
			List<Druh> lokalizovaneDruhy;
			if (druhy != null) {
				lokalizovaneDruhy = getDruhy(voBL, "CZ".equals(stat), druhy);
			} else {
				lokalizovaneDruhy = new ArrayList<>();
			}
			// When getReports gives null, reportyProStat stays null, which makes pdfSupport false
			// for every country below.
			if (reporty != null) {
				reportyProStat = new ArrayList<>();
				for (ReportDescriptor report : reporty) {
					// Keeps reports whose stat codes contain "ALL" or this exact code.
					if (!(report.getStatCodes().contains("ALL") || report.getStatCodes().contains(stat))) {
						continue;
					}
					reportyProStat.add(report);
				}
			}
			Stat vo = (Stat) new FindObjectLikeImport(statBL).withDefaultAsCode().forString(stat);
			if (vo != null) {
				// PDF needs both at least one matching report and XML support for the code;
				// without PDF support the entry gets an empty report list, even if reports
				// matched.
				boolean pdfSupport = reportyProStat != null && !reportyProStat.isEmpty() && supportedStaty.contains(vo.getKod());
				boolean xmlSupport = supportedStaty.contains(vo.getKod());
				staty.add(new StatDph(vo.getKod(), vo.getNazev(), vo.getNazevA(), vo.getNazevB(), vo.getNazevC(),
						xmlSupport, pdfSupport, lokalizovaneDruhy, pdfSupport?reportyProStat:new ArrayList<>(), null));
			} else {
				// A code with no matching Stat still gets an entry, carrying only the kinds.
				staty.add(new StatDph(lokalizovaneDruhy));
			}
		}
		return new FormData(staty);
	}

	/**
	 * Reassigning the arguments changes only local copies. Year defaults to the current year;
	 * month defaults only when quarter is also null. Calendar.MONTH counts from 0, so March gives
	 * 2 + 1 = 3. Countries other than CZ get an empty map.
	 */
	private Map<String, Object> getParams(PriznaniDphBLImpl bl, Integer rok, Integer mesic,
			Integer ctvrtleti, StatDph stat) {
		if (rok==null) {
			rok = WSCalendarUtil.getActualCalendar().get(Calendar.YEAR);
		}
		if (mesic==null && ctvrtleti==null) {
			mesic = WSCalendarUtil.getActualCalendar().get(Calendar.MONTH)+1;
		}
		Map<String, Object> result = new HashMap<>();
		if ("CZ".equals(stat.getKod())) {
			Double zalohovyKoeficient = bl.getKoeficientDph(rok);
			result.put(ZALOHOVY_KOEFICIENT, zalohovyKoeficient);
			// The settlement coefficient is added only for the last tax period; the advance
			// coefficient is always added for CZ.
			if (bl.isPosledniZdanovaciObdobi(mesic, ctvrtleti)) {
				Double vyporadaciKoeficient = bl.getVyporadaciKoeficientDph(rok);
				result.put(VYPORADACI_KOEFICIENT, vyporadaciKoeficient);
			}
		}
		return result;
	}

	/**
	 * The CZ flag is true only for the code "CZ"; the codes come from druhyMap for that country.
	 */
	abstract List<Druh> getDruhy(WSLocalizedBL localizedBl, boolean CZ, String... druhyKody);

}
