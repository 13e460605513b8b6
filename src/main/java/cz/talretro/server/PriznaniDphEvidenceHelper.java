/*
 * Handles requests for a DPH return: priznaniDph takes the PriznaniDphBLImpl returned by getVoBL
 * for the request, clears it and fills it from the request parameters (period, country whose
 * legislation applies, coefficients, kind of return and supplementary details). It then calls
 * initializeData, writes the coefficients back, optionally saves the return, and renders it as XML
 * or PDF. Order matters: the period and country must be set on the BL before the kind is resolved,
 * because the kind checks use the country and the supplementary checks compare against the BL's
 * period and country. priznaniDphFormData and getDruhy describe, for a form, the kinds each
 * country allows and the fields each kind requires.
 */
package cz.talretro.server;

import cz.talretro.api.DataType;
import cz.talretro.api.DocumentReport;
import cz.talretro.api.Druh;
import cz.talretro.api.FileResult;
import cz.talretro.api.FormData;
import cz.talretro.api.PriznaniDphEvidence;
import cz.talretro.api.ReportDescriptor;
import cz.talretro.api.ReportParameters;
import cz.talretro.api.RequestContext;
import cz.talretro.dao.WSDaoException;
import cz.talretro.net.server.http.error.IllegalParameterFormatException;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSLocalizedBL;
import cz.talretro.service.WSValidationException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.impl.WSLokCiselnikBLImpl;
import cz.talretro.service.vyk.impl.PriznaniDphBLImpl;
import cz.talretro.service.vyk.impl.PriznaniDphHelper;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSValidationUtil;
import cz.talretro.util.XMLCreator;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.Stat;
import cz.talretro.vo.ucto.RadekPriznaniDph;
import cz.talretro.vo.vyk.PriznaniDphInfo;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

public class PriznaniDphEvidenceHelper extends DruhyEvidenceHelper implements PriznaniDphEvidence {
	
	public PriznaniDphEvidenceHelper(CompanyContextImpl companyContext) {
		super(companyContext, 24011);
	}

	/**
	 * Casts the BL's project to UctoProject, so a project of another type fails with
	 * ClassCastException; jeSvycarskaLegislativa below does the same.
	 */
	@Override
	public boolean jeSlovenskaLegislativa(RequestContext requestContext) {
		WSValueObjectBL bl = getVoBL(requestContext);
		return ((UctoProject) bl.getProject()).isSlovenskaLegislativa(); 
	}
	
	@Override
	public boolean jeSvycarskaLegislativa(RequestContext requestContext) {
		WSValueObjectBL bl = getVoBL(requestContext);
		return ((UctoProject) bl.getProject()).isSvycarskaLegislativa();
	}
	
	/**
	 * When Swiss legislation is on, this returns the shared STATY_SUPPORTED list itself; otherwise
	 * it returns a new list without "CH". Callers therefore must not modify the result.
	 */
	@Override
	public List<String> getDostupneStaty(RequestContext requestContext) {
		List<String> staty = PriznaniDphHelper.STATY_SUPPORTED;
		if (!jeSvycarskaLegislativa(requestContext)) {
			staty = staty.stream().filter(s -> !"CH".equals(s)).collect(Collectors.toList());
		}
		return staty;
	}

	/**
	 * Slovak legislation defaults the coefficient to 0; every other legislation defaults it to 1.
	 */
	@Override
	public Double vychoziKoeficient(RequestContext requestContext) {
		return (jeSlovenskaLegislativa(requestContext)) ? 0d : 1d;
	}
	
	@Override
	public ReportDescriptor vychoziReport(RequestContext requestContext) {
		return getDefaultReport(requestContext);
	}
	
	@Override
	public String kodZdanovacihoObdobi(Integer rok, Integer mesic, Integer ctvrtleti, RequestContext requestContext) {
		PriznaniDphBLImpl bl = (PriznaniDphBLImpl) getVoBL(requestContext);
		return bl.getKodZdanovacihoObdobi(rok, mesic, ctvrtleti);
	}
	
	@Override
	public FileResult priznaniDph(
			Integer rok,
			Integer mesic,
			Integer ctvrtleti,
			Double koeficient,
			Double vyporadaciKoeficient,
			Double zmenaOdpoctu,
			String kodZdanObd,
			String druh,
			Integer dodatecneOproti,
			String datumZjisteni,
			String duvodyProDodatecne,
			String stat,
			double danKUhrade,
			boolean splneniPodminek,
			boolean ulozit,
			boolean asXml,
			String reportName,
			String reportLang,
			RequestContext requestContext
			) throws WSBusinessException {
		// Clearing first keeps parameters set by an earlier request on the same BL from leaking
		// into this return.
		PriznaniDphBLImpl bl = (PriznaniDphBLImpl) getVoBL(requestContext);
		bl.clearParameters();
		// A month takes precedence over a quarter; when neither is given, setObdobiCtvrtleti
		// receives a null quarter.
		if (mesic != null) {
			bl.setObdobiMesic(rok, mesic);
		} else {
			bl.setObdobiCtvrtleti(rok, ctvrtleti);
		}
		
		Stat statLegislativa;
		// An explicit country code is resolved against getDostupneStaty, so "CH" is refused unless
		// Swiss legislation is on. A blank code falls back to the project's configured legislation
		// country.
		if (WSStringUtils.isNotBlank(stat)) {
			statLegislativa = getStatByKod(stat, getDostupneStaty(requestContext), bl);
		} else {
			statLegislativa = bl.getUctoProject().getNastaveniReadOnly().getStatLegislativa();
		}
		bl.setStatLegislativa(statLegislativa);
		
		// The coefficient is validated only when supplied; a null is replaced by the BL default on
		// the next line.
		if (koeficient != null) {
			String error = bl.validateKoeficient(koeficient);
			if (error != null) {
				throw new WSBusinessException(error);
			}
		}
		bl.setKoeficient(zpracujParametrKoeficient(koeficient, bl));
		
		// The CZ flag drives three later rules: the settlement coefficient range, the required
		// reasons for supplementary returns, and sub-rounding.
		boolean ceskaLegislativa = "CZ".equals(statLegislativa.getKod());
		
		// The range is inclusive and checked only for CZ. For example, 100 passes and 100.5
		// throws, while a null coefficient skips the check and is passed on as null.
		if (vyporadaciKoeficient != null && ceskaLegislativa && (vyporadaciKoeficient < 0 || vyporadaciKoeficient > 100)) {
			throw new WSBusinessException(bl.getMessage("vyporadaciKoeficientDphRozsah", "Hodnota vypořádacího koeficientu musí být v rozahu 0 až 100."));
		}
		bl.setVyporadaciKoeficient(vyporadaciKoeficient);
		
		bl.setZmenaOdpoctu(zmenaOdpoctu);
		bl.setKodZdanobd(kodZdanObd);
		
		// A blank or null kind becomes null after trimming and then resolves to
		// "stavPriznaniDph.radne".
		bl.setStavPriznaniDph(zpracujParametrDruh(StringUtils.trimToNull(druh), statLegislativa));
		// The info is read after the kind is set, so isTypDodatecne reflects the kind chosen for
		// this request.
		PriznaniDphInfo priznaniDphInfo = bl.getPriznaniDphInfo();
		
		// A supplementary return needs a valid original return, and the discovery date is
		// optional. Reasons are checked and stored only under CZ legislation, where they must be
		// non-blank and at most DUVODY_MAX_DELKA characters long; for other countries they are
		// ignored.
		if (priznaniDphInfo.isTypDodatecne()) {
			bl.setDodatecneOproti(zpracujParametrDodatecneOproti(bl, dodatecneOproti));
			bl.setDatumZjisteniZmen(parsujDatum(datumZjisteni));
			
			String duvodyTrimmed = WSStringUtils.trimToEmpty(duvodyProDodatecne);
			if (ceskaLegislativa) {
				if (WSValidationUtil.isBlank(duvodyTrimmed)) {
					throw new MissingParameterException("duvodyProDodatecne");
				}
				if (duvodyTrimmed.length() > PriznaniDphBLImpl.DUVODY_MAX_DELKA) {
					throw new WSBusinessException(bl.getMessage("priznaniDphPriDodatecnemPovinneDuvodyDelka", "Důvody pro dodatečné podání přiznání můžou obsahovat nejvýše 72 znaků."));
				}
				bl.setDuvodyProDodatecne(duvodyTrimmed);
			}
		}
		
		// The amount due is applied only for the plain supplementary kind, not for
		// "dodatecneOpravne".
		if ("stavPriznaniDph.dodatecne".equals(priznaniDphInfo.getStavPriznaniDphK())) {
			bl.setDanKUhradeR38(danKUhrade);
		}
		
		bl.setSplneniPodminek(splneniPodminek);
		
		bl.setSubRound(ceskaLegislativa); //zaokroukleje radkyVypoctu
		
		// Must run after every setter above, since it computes the return from them.
		bl.initializeData();
		
		//koeficient nastavim zpet do konfigurace:
		bl.setKoeficientDph(rok, mesic, ctvrtleti, koeficient, vyporadaciKoeficient);
		
		//chceme to ulozit?
		if (ulozit) {
			// Saving happens after the coefficients are written back and before output, so a
			// failure while rendering does not undo the save.
			bl.ulozPriznaniDph();
		}
		
		if (asXml) {
			return priznaniDphXml(bl);
		} else { 
			return priznaniDphPdf(bl, reportName, reportLang, requestContext);
		}
	}


	@Override
	public FormData priznaniDphFormData(
			RequestContext requestContext,
			Integer rok,
			Integer mesic,
			Integer ctvrtleti
			) throws WSBusinessException {
		// LinkedHashMap keeps the countries in the order CZ, SK, CH for the form.
		Map<String, String[]> druhy = new LinkedHashMap<>();
		druhy.put("CZ", getDruhyPriznaniDphCz());
		druhy.put("SK", getDruhyPriznaniDphSk());
		if (jeSvycarskaLegislativa(requestContext)) {
			druhy.put("CH", getDruhyPriznaniDphCh());
		}
		
		return getFormData(getVoBL(requestContext), druhy, getDostupneStaty(requestContext), requestContext, rok, mesic, ctvrtleti);
	}
	
	/**
	 * A dialog text starting with "#" is treated as a missing translation and rejected as an
	 * unknown kind. Every kind requires rok and mesic, both supplementary kinds also require
	 * dodatecneOproti, and with cz set they require duvodyProDodatecne too. For example,
	 * "dodatecne" with cz true yields rok, mesic, dodatecneOproti, duvodyProDodatecne.
	 */
	@Override
	protected List<Druh> getDruhy(WSLocalizedBL bl, boolean cz, String... druhy) {
		List<Druh> druhyL10n = new ArrayList<>();
		for (String druh : druhy) {
			String lokCis = "stavPriznaniDph." + druh;
			String nazev = bl.getDialText(lokCis);
			if (nazev.startsWith("#")) {
				throw new IllegalArgumentException("Neznámý druh " + druh);
			} else {
				List<String> povinne = new ArrayList<>();
				povinne.add("rok");
				povinne.add("mesic");
				
				if ("stavPriznaniDph.dodatecneOpravne".equals(lokCis) || "stavPriznaniDph.dodatecne".equals(lokCis)) {
					povinne.add("dodatecneOproti");
					
					if (cz) {
						povinne.add("duvodyProDodatecne");
					}
				}

				druhyL10n.add(new Druh(druh, nazev, povinne));
			}
		}
		return druhyL10n;
	}
	
	private Double zpracujParametrKoeficient(Double koeficient, PriznaniDphBLImpl priznaniDphBL) {
		return (koeficient == null) ? priznaniDphBL.getDefaultKoeficient() : koeficient;
	}
	
	/**
	 * Only a country code of CZ, SK or CH gets a list of allowed kinds; any other country leaves
	 * the list empty, so every non-null kind is rejected. For example, SK with "dodatecneOpravne"
	 * is not among radne, opravne, dodatecne and throws UnsupportedParameterValueException listing
	 * those three.
	 */
	private String zpracujParametrDruh(String druh, Stat stat) {
		if (druh == null) {
			return "stavPriznaniDph.radne";
		}
		
		String[] possibleValues = new String[0];
		if ("CZ".equals(stat.getKod())) {
			possibleValues = getDruhyPriznaniDphCz();
		} else if ("SK".equals(stat.getKod())) {
			possibleValues = getDruhyPriznaniDphSk();
		} else if ("CH".equals(stat.getKod())) {
			possibleValues = getDruhyPriznaniDphCh();
		}
		
		if (Arrays.asList(possibleValues).contains(druh)) {
			return "stavPriznaniDph." + druh; 
		} else {
			throw new UnsupportedParameterValueException("druh", possibleValues);
		}
	}
	
	/**
	 * The prefix is stripped so these short names match the request's druh parameter;
	 * zpracujParametrDruh adds the prefix back.
	 */
	private String[] getDruhyPriznaniDphCz() {
		return WSLokCiselnikBLImpl.removeLokCisPrefix(new String[] {
				"stavPriznaniDph.radne",
				"stavPriznaniDph.radneOpravne",
				"stavPriznaniDph.dodatecne",
				"stavPriznaniDph.dodatecneOpravne"
		});
	}
	
	private String[] getDruhyPriznaniDphSk() {
		return WSLokCiselnikBLImpl.removeLokCisPrefix(new String[] {
				"stavPriznaniDph.radne",
				"stavPriznaniDph.opravne",
				"stavPriznaniDph.dodatecne"
		});
	}
	
	private String[] getDruhyPriznaniDphCh() {
		return WSLokCiselnikBLImpl.removeLokCisPrefix(new String[] {
				"stavPriznaniDph.radne",
				"stavPriznaniDph.opravne"
		});
	}

	/**
	 * The original return is loaded through the BL obtained with 24061 by primary key. It must
	 * exist, have a country whose code equals the legislation country, and have the same year.
	 * Month and quarter are compared only when the new return has them set.
	 */
	private RadekPriznaniDph zpracujParametrDodatecneOproti(PriznaniDphBLImpl bl, Integer dodatecneOproti) throws WSBusinessException {
		if (dodatecneOproti == null) {
			throw new MissingParameterException("dodatecneOproti");
		}
		
		WSValueObjectBL<?> radekPriznaniBl = bl.getVoBL(24061);
		RadekPriznaniDph puvodniPriznani = (RadekPriznaniDph) radekPriznaniBl.findByPk(dodatecneOproti);
		
		if (puvodniPriznani == null) {
			throw new WSValidationException("dodatecneOproti", bl.getMessage("priznaniDphDodatecneOprotiNenalezeno", "Opravované přiznání (ID = %p) nebylo nalezeno.", new Object[] {dodatecneOproti}));
		}
		
		if (puvodniPriznani.getStat() == null || !puvodniPriznani.getStat().getKod().equals(bl.getStatLegislativaKod())) {
			throw new WSValidationException("dodatecneOproti", bl.getMessage("priznaniDphDodatecneOprotiNeniStejnyStat", "Opravované přiznání musí být ve stejném státě (%p) jako opravné přiznání (%p).", new Object[] {puvodniPriznani.getStat(), bl.getStatLegislativa()}));
		}
		
		PriznaniDphInfo priznaniInfo = bl.getPriznaniDphInfo();
		if (priznaniInfo.getRok() != puvodniPriznani.getRok()
				|| (priznaniInfo.getMesic() != null && priznaniInfo.getMesic() != puvodniPriznani.getMesic())
				|| (priznaniInfo.getCtvrtleti() != null && priznaniInfo.getCtvrtleti() != puvodniPriznani.getCtvrtleti())) {
			throw new WSValidationException(
					"dodatecneOproti", 
					bl.getMessage("priznaniDphDodatecneOprotiNeniStejneObdobi", "Opravované přiznání musí být ve stejném období (%p) jako opravné přiznání (%p).", 
							new Object[] {
									WSStringUtils.getObdobiString(puvodniPriznani.getRok(), puvodniPriznani.getMesic(), puvodniPriznani.getCtvrtleti()),
									WSStringUtils.getObdobiString(priznaniInfo.getRok(), priznaniInfo.getMesic(), priznaniInfo.getCtvrtleti())
							}
					)
			);
		}
		
		return puvodniPriznani;
	}
	
	/**
	 * Blank input means no discovery date. Otherwise the text is tried against the day-first
	 * dotted format and the ISO format, and a failure is reported with both formats listed.
	 */
	private Calendar parsujDatum(String datumZjisteni) {
		datumZjisteni = StringUtils.trimToNull(datumZjisteni);
		if (datumZjisteni == null) {
			return null;
		}
		
		String[] formats = new String[] { 
				"dd.MM.yyyy", 
				"yyyy-MM-dd"
		};
		
		try {
			return WSFormatUtil.parseDate(datumZjisteni, formats);
		} catch (ParseException e) {
			throw new IllegalParameterFormatException("datumZjisteni", formats);
		}
	}
	
	/**
	 * A blank report language falls back to the user's language. Business exceptions pass through
	 * unchanged, and any other exception is wrapped so callers see only WSBusinessException.
	 */
	private FileResult priznaniDphPdf(PriznaniDphBLImpl bl, String reportName, String reportLang, RequestContext requestContext) throws WSBusinessException {
		try {
			PriznaniDphInfo info = bl.getPriznaniDphInfo();
			Iterator<? extends WSValueObject> data = java.util.List.of(info).iterator();
			if (WSValidationUtil.isBlank(reportLang)) {
				reportLang = requestContext.getUserContext().getLangCode();
			}
			ReportParameters reportParams = new ReportParameters(reportName, reportLang, null, false, false);
			DocumentReport documentReport = doGeneratePdf(bl, data, requestContext, reportParams, null, null, null);
			
			String suffix = getFileNameSuffix(info);
			return getFileResult(documentReport, suffix, DataType.pdf, FileResult.DispositionType.ATTACHMENT);
		} catch (WSBusinessException e) {
			throw e;
		} catch (Exception e) {
			throw new WSBusinessException(e);
		}
	}
	
	/**
	 * Adds the legislation country code to the superclass call, so the report descriptor is chosen
	 * per country.
	 */
	@Override
	protected WSReportDescriptor createReportDescriptor(List<? extends WSValueObject> data, WSReportImpl reportBL, WSValueObjectBL logika, ReportParameters reportParameters) throws cz.talretro.service.WSBusinessException {
		Stat statLegislativa = ((PriznaniDphBLImpl) logika).getStatLegislativa();
		return super.createReportDescriptor(data, reportBL, logika, reportParameters, statLegislativa.getKod());
	}

	/**
	 * Each failure type is turned into a WSBusinessException: DAO errors get a database message,
	 * XML-building errors keep their own localized message, and transformer errors get a
	 * file-saving message.
	 */
	private FileResult priznaniDphXml(PriznaniDphBLImpl bl) throws WSBusinessException {
		try {
			PriznaniDphInfo priznaniDphInfo = bl.getPriznaniDphInfo();
			PriznaniDphHelper priznaniHelper = new PriznaniDphHelper(bl);
			Document doc = priznaniHelper.createPriznaniDphXml(priznaniDphInfo);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			priznaniHelper.writeXml(doc, out);
			
			String suffix = getFileNameSuffix(priznaniDphInfo);
			
			return getFileResultXml(out.toByteArray(), bl.getBundle(), "priznaniDPH", suffix);
		} catch (WSDaoException e) {
			throw new WSBusinessException(bl.getMessage("uctoVystupPriznaniDphDBChyba", "Při zpracování přiznání DPH nastala chyba databáze."), e);
		} catch (XMLCreator.XmlBusinessException e) {
			throw new WSBusinessException(e.getLocalizedMessage(), e);
		} catch (final TransformerException e) {
			throw new WSBusinessException(bl.getMessage("mzdyVystupSouborChyba", "Při ukládání souboru došlo k chybě."), e);
		}
	}
	
	/**
	 * With month 5 the suffix is the year followed by "-5"; with quarter 2 and no month it ends in
	 * "-Q2".
	 */
	private String getFileNameSuffix(PriznaniDphInfo info) {
		return info.getRok() + "-" + ((info.getMesic() != null) ? info.getMesic() : "Q" + info.getCtvrtleti());
	}

}
