package cz.talretro.server;

import cz.talretro.WSProject;
import cz.talretro.api.FileResult;
import cz.talretro.api.RegzecEvidence;
import cz.talretro.api.RegzecRequest;
import cz.talretro.api.RequestContext;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.reports.CsszPrezecXmlFiller;
import cz.talretro.reports.CsszRegzecVersion;
import cz.talretro.reports.CsszRegzecXmlFiller;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.mzdy.impl.CsszPrezecHelper;
import cz.talretro.service.mzdy.impl.CsszRegzecHelper;
import cz.talretro.service.mzdy.impl.OsobaBLImpl;
import cz.talretro.service.mzdy.impl.PracPomBLImpl;
import cz.talretro.service.mzdy.impl.PracPomViewBLImpl;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSXmlUtil;
import cz.talretro.vo.mzdy.Osoba;
import cz.talretro.vo.mzdy.OsobaHlav;
import cz.talretro.vo.mzdy.PracPom;
import cz.talretro.vo.mzdy.PracPomView;
import cz.talretro.vo.reports.CsszPrezec;
import cz.talretro.vo.reports.CsszRegzec;
import cz.talretro.vo.reports.RegzecActionType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * {@link VirtualEvidenceHelper} for the REGZEC/PREZEC SSZ reports. Exposes the
 * {@link RegzecEvidence} operations over the {@link CsszRegzecHelper}
 * and {@link CsszPrezecHelper} helpers + XML fillers.
 *
 * <p>The evidence is virtual (no DB table).
 */
public class RegzecEvidenceHelper extends VirtualEvidenceHelper implements RegzecEvidence {

	private static final Logger LOG = LoggerFactory.getLogger(RegzecEvidenceHelper.class);

	private static final String CONTENT_TYPE_XML = "application/xml";
	private static final String PREZEC_VERSION = "1.2";

	/**
	 * Base service providing the value-object BL, which is also used for localized exception text.
	 */
	private WSBaseService osobaBaseService;

	public RegzecEvidenceHelper(CompanyContextImpl companyContext) {
		super(companyContext, 58943);
	}

	@Override
	public WSValueObjectBL getVoBL(RequestContext requestContext) {
		// Lazily builds one base service per helper and reuses it on later calls; the first
		// request context decides the project, and only a RequestContextImpl gets the service
		// registered with it.
		if (this.osobaBaseService == null) {
			WSProject project = this.companyContext.getProject(requestContext.getUserContext());
			this.osobaBaseService = new WSBaseService(58102, null, project);
			if (requestContext instanceof RequestContextImpl) {
				RequestContextImpl rci = (RequestContextImpl) requestContext;
				rci.addService(this.osobaBaseService);
			}
		}
		return this.osobaBaseService.getMasterVoBL();
	}

	@Override
	public FileResult generateRegzecXml(RegzecRequest req, RequestContext rc) throws WSBusinessException {
		LOG.debug("generateRegzecXml(req={})", req);
		WSValueObjectBL bl = this.getVoBL(rc);
		this.validateRequest(bl, req);
		RegzecActionType akce = this.parseAkce(bl, req.getAkce());
		List<PracPom> pracPoms = this.loadPracPoms(bl, req.getPracPom());
		if (pracPoms.isEmpty()) {
			throw new WSBusinessException(bl.getMessage("regzecZadnyPracPom", "Nebyl vybrán žádný pracovní poměr pro export."));
		}
		// Grouping happens before the REGZEC/PREZEC split, so both paths get the same
		// person-to-employment map, already narrowed to the requested month.
		Map<Osoba, List<PracPom>> osobyPracovniPomery = this.groupByOsoba(bl, akce, req.isDoregistrace(), pracPoms, req.getRok(), req.getMesic());

		// P1 and P2 produce a PREZEC document with its own helper, filler and XSD; nothing below
		// this branch runs for them.
		if (this.isPrezec(akce)) {
			return this.generatePrezecXml(bl, req, akce, osobyPracovniPomery);
		}

		// The employer validation applies to REGZEC only; P1/P2 returned above.
		if (!req.isSkipValidations()) {
			CsszRegzecHelper.validateZamestnavatel(req.getRok(), req.getMesic(), bl);
		}
		CsszRegzecHelper helper = new CsszRegzecHelper(bl);
		// Null unless the request is an A4 correction, so the helper gets a date only for that
		// action.
		Calendar a4Datum = this.parseA4Datum(req);
		List<CsszRegzec> dataList = helper.loadCsszRegzec(osobyPracovniPomery, req.getMesic(), req.getRok(), akce, req.isDoregistrace(), a4Datum, req.isSkipValidations());

		CsszRegzecXmlFiller filler = new CsszRegzecXmlFiller(bl);
		Document doc = filler.createRegzecXml(dataList, CsszRegzecVersion.getCurrent());
		byte[] data = this.serializeXml(bl, doc);
		if (!req.isSkipXsd()) {
			// Validation runs on the serialized bytes, so the check covers exactly what is
			// returned to the caller.
			this.validateAgainstXsd(bl, data, CsszRegzecXmlFiller.class, "/resources/csszregzec/REGZEC25_ver_1.4_0_4.xsd",
			        "regzecXsdNenalezeno", "regzecXsdValidaceSelhala", "regzecChybaNacitaniXsd", "REGZEC");
		}
		return this.buildXmlResponse(data, req);
	}

	/**
	 * Validates the request fields required for REGZEC generation.
	 *
	 * @throws WSBusinessException on missing/invalid request field
	 */
	private void validateRequest(WSValueObjectBL bl, RegzecRequest req) throws WSBusinessException {
		if (req == null) {
			throw new WSBusinessException(bl.getMessage("regzecChybiParametry", "Chybí parametry požadavku."));
		}
		// Only presence is checked for the year; any positive value passes.
		if (req.getRok() <= 0) {
			throw new WSBusinessException(bl.getMessage("regzecParametrRokPovinny", "Parametr 'rok' je povinný."));
		}
		if (req.getMesic() < 1 || req.getMesic() > 12) {
			throw new WSBusinessException(bl.getMessage("regzecParametrMesicNeplatny", "Parametr 'mesic' musí být 1-12."));
		}
		if (req.getAkce() == null || req.getAkce().isEmpty()) {
			throw new WSBusinessException(bl.getMessage("regzecParametrAkcePovinny", "Parametr 'akce' je povinný (A1 / A2 / A3 / A4 / A8 / P1 / P2)."));
		}
		// Only a correction request needs a4Datum; for other actions a supplied date is dropped by
		// parseA4Datum.
		if (req.isOprava() && req.getA4Datum() == null) {
			throw new WSBusinessException(bl.getMessage("regzecA4VyzadujeDatum", "Akce A4 (oprava) vyžaduje parametr 'a4Datum'."));
		}
	}

	/**
	 * Resolves the {@link RegzecActionType} from the request literal (A1 / A2 / A3 / A4 / A8 / P1 / P2).
	 */
	private RegzecActionType parseAkce(WSValueObjectBL bl, String akce) throws WSBusinessException {
		if (akce != null) {
			for (RegzecActionType t : RegzecActionType.values()) {
				// Matching is case-insensitive and ignores surrounding whitespace, so " a1 "
				// resolves to A1.
				if (t.name().equalsIgnoreCase(akce.trim())) {
					return t;
				}
			}
		}
		// A null literal also lands here and is reported as an unknown action.
		throw new WSBusinessException(bl.getMessage("regzecNeznamaAkce", "Neznámá akce: %p (očekáváno A1 / A2 / A3 / A4 / A8 / P1 / P2).", akce));
	}

	/**
	 * Returns the a4Datum parameter — meaningful only for A4 (oprava); ignored elsewhere.
	 */
	private Calendar parseA4Datum(RegzecRequest req) {
		return req.isOprava() ? req.getA4Datum() : null;
	}

	private boolean isPrezec(RegzecActionType akce) {
		return akce == RegzecActionType.P1 || akce == RegzecActionType.P2;
	}

	/**
	 * Loads {@link PracPom} rows by their IDs via {@link PracPomBLImpl#readTO}.
	 * Non-existent pracPom IDs are silently skipped.
	 */
	private List<PracPom> loadPracPoms(WSValueObjectBL bl, List<Integer> ppIds) throws WSBusinessException {
		// An empty result makes generateRegzecXml fail with "no employment selected" instead of
		// producing an empty file.
		if (ppIds == null || ppIds.isEmpty()) {
			return Collections.emptyList();
		}
		PracPomBLImpl pracPomBL = (PracPomBLImpl) bl.getVoBL(58113);
		// IDs with no row are absent from the result without any error, so the list can be shorter
		// than the request.
		List<PracPom> result = pracPomBL.readTO(WSFilters.in("id", ppIds));
		return result == null ? Collections.emptyList() : result;
	}

	/**
	 * Groups PracPoms by their parent Osoba.
	 *
	 * <p>Sets the monthly window on {@link PracPomViewBLImpl#setObdobi(Calendar, Calendar)} and the
	 * regzec mode resolved from the action, reads the view rows for the persons of the requested
	 * PracPoms and keeps only the rows whose {@code PracPom.id} was requested.</p>
	 *
	 * @param akce         REGZEC action; used to resolve the regzec mode
	 * @param doregistrace doregistrace flag (used to resolve the regzec mode)
	 * @param pracPoms     PracPoms loaded from the request (non-null)
	 * @param rok          calendar year
	 * @param mesic        calendar month (1..12)
	 * @return persons mapped to their pracPomy for the REGZEC payload
	 */
	private Map<Osoba, List<PracPom>> groupByOsoba(WSValueObjectBL bl, RegzecActionType akce, boolean doregistrace, List<PracPom> pracPoms, int rok, int mesic) throws WSBusinessException {
		// Build the set of requested PracPom ids for O(1) lookup.
		Set<Integer> ppIds = new HashSet<>();
		// Collect the persons so the view can be filtered by osobaHlav.
		Set<OsobaHlav> osobyHlav = new HashSet<>();
		for (PracPom pp : pracPoms) {
			ppIds.add(pp.getId());
			osobyHlav.add(pp.getOsoba());
		}

		// Read the view for the [1.{mesic}.{rok}, end-of-month] window in regzec mode.
		PracPomViewBLImpl pracPomViewBL = (PracPomViewBLImpl) bl.getVoBL(58128);
		// The mode must be set before readAll, because it depends on both the action and the
		// doregistrace flag.
		pracPomViewBL.setRegzecMode(PracPomViewBLImpl.resolveRegzecMode(akce, doregistrace));
		// GregorianCalendar months are zero-based, hence mesic - 1; rok=2024, mesic=2 gives 1 Feb
		// 2024 to the end of February.
		Calendar zacMesic = new GregorianCalendar(rok, mesic - 1, 1);
		Calendar konMesic = WSCalendarUtil.getEndOfThisMonth(zacMesic);
		pracPomViewBL.setObdobi(zacMesic, konMesic);
		// The view is read for whole persons, which can return employments that were not
		// requested; the loop below drops those.
		pracPomViewBL.putPropertyFilter("osobaHlav", WSFilters.in("osobaHlav", osobyHlav));
		List<PracPomView> rows;
		try {
			rows = pracPomViewBL.readAll();
		} catch (WSDaoException e) {
			throw new WSBusinessException(bl.getMessage("regzecChybaNacteniNastaveni", "Chyba při načtení nastavení pro REGZEC: %p", e.getMessage()), e);
		}

		// In-memory filter: keep only the rows of the requested PracPoms.
		Set<Integer> osobaIds = new HashSet<>();
		List<PracPomView> matching = new ArrayList<>();
		for (PracPomView v : rows) {
			// A requested employment with no view row in the month window is left out of the
			// export.
			if (v.getPracPom() != null && ppIds.contains(v.getPracPom().getId())) {
				matching.add(v);
				osobaIds.add(v.getIdOsoba());
			}
		}
		if (matching.isEmpty()) {
			// An empty map is returned rather than an error when no requested employment is active
			// in the window.
			return new LinkedHashMap<>();
		}
		// Map the requested PracPoms by id.
		Map<Integer, PracPom> ppById = new LinkedHashMap<>();
		for (PracPom pp : pracPoms) {
			ppById.put(pp.getId(), pp);
		}
		// The cast requires the BL returned by getVoBL to be an OsobaBLImpl.
		OsobaBLImpl osobaBL = (OsobaBLImpl) bl;
		// Batch-fetch Osoba TOs in one readTO call.
		Map<Integer, Osoba> osobaById = new LinkedHashMap<>();
		for (Osoba o : osobaBL.readTO(WSFilters.in("id", new ArrayList<>(osobaIds)), false)) {
			osobaById.put(o.getId(), o);
		}

		// Group by Osoba; persons appear in the order of their first matching row.
		Map<Osoba, List<PracPom>> result = new LinkedHashMap<>();
		for (PracPomView v : matching) {
			Osoba o = osobaById.get(v.getIdOsoba());
			PracPom pp = ppById.get(v.getPracPom().getId());
			// Rows whose person or employment could not be resolved are skipped, not reported.
			if (o == null || pp == null) {
				continue;
			}
			// An employment appears once per matching view row, so several rows for one employment
			// add it more than once.
			result.computeIfAbsent(o, k -> new ArrayList<>()).add(pp);
		}
		return result;
	}

	/**
	 * Serialises an XML {@link Document} to UTF-8 bytes.
	 */
	private byte[] serializeXml(WSValueObjectBL bl, Document doc) throws WSBusinessException {
		try {
			String xmlBody = WSXmlUtil.writeXmlDocumentToString(doc);
			// The string is encoded as UTF-8 explicitly so the bytes do not depend on the platform
			// default charset.
			return xmlBody.getBytes(StandardCharsets.UTF_8);
		} catch (TransformerException e) {
			throw new WSBusinessException(bl.getMessage("regzecSerializaceXmlSelhala", "Serializace XML selhala: %p", e.getMessage()), e);
		}
	}

	private FileResult generatePrezecXml(WSValueObjectBL bl, RegzecRequest req, RegzecActionType akce, Map<Osoba, List<PracPom>> osobyPracovniPomery) throws WSBusinessException {
		CsszPrezecHelper helper = new CsszPrezecHelper(bl);
		List<CsszPrezec> dataList = helper.loadCsszPrezec(osobyPracovniPomery, req.getMesic(), req.getRok(), akce, req.isSkipValidations());

		CsszPrezecXmlFiller filler = new CsszPrezecXmlFiller();
		Document doc;
		try {
			// PREZEC uses the fixed PREZEC_VERSION, whereas REGZEC asks CsszRegzecVersion for its
			// current version.
			doc = filler.createPrezecXml(dataList, PREZEC_VERSION);
		} catch (ParserConfigurationException e) {
			throw new WSBusinessException(bl.getMessage("prezecChybaSestaveniXml", "Chyba při sestavení PREZEC XML: %p", e.getMessage()), e);
		}
		byte[] data = this.serializeXml(bl, doc);
		if (!req.isSkipXsd()) {
			this.validateAgainstXsd(bl, data, CsszPrezecXmlFiller.class, "/resources/csszprezec/PREZEC26_ver_1_2.xsd",
			        "prezecXsdNenalezeno", "prezecXsdValidaceSelhala", "prezecChybaNacitaniXsd", "PREZEC");
		}
		return this.buildPrezecXmlResponse(data, req);
	}

	/**
	 * Loads the bundled XSD from {@code resourceClass}'s resource path and validates {@code xmlData}.
	 * Raises {@link WSBusinessException} when the XSD can't be located, instead of silently
	 * skipping validation.
	 */
	private void validateAgainstXsd(WSValueObjectBL bl, byte[] xmlData, Class<?> resourceClass, String xsdResourcePath, String missingKey, String invalidKey, String parseFailKey, String label) throws WSBusinessException {
		URL xsdUrl = resourceClass.getResource(xsdResourcePath);
		// A missing XSD is an error rather than a reason to skip validation.
		if (xsdUrl == null) {
			throw new WSBusinessException(bl.getMessage(missingKey, "Nepodařilo se najít XSD: %p", xsdResourcePath));
		}
		try {
			// CWE-611: harden the SchemaFactory against XXE / external DTD loads.
			SchemaFactory sf = SchemaFactory.newInstance(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// External DTD access is disabled, and external schema access is limited to the file
			// protocol so the bundled XSD can still resolve file-based imports.
			sf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			sf.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
			sf.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema", "file");
			Schema schema = sf.newSchema(xsdUrl);
			Validator validator = schema.newValidator();
			try {
				validator.validate(new StreamSource(new ByteArrayInputStream(xmlData)));
			} catch (SAXException ex) {
				throw new WSBusinessException(bl.getMessage(invalidKey, "XSD validace " + label + " selhala: %p", ex.getMessage()), ex);
			}
		} catch (SAXException | IOException e) {
			throw new WSBusinessException(bl.getMessage(parseFailKey, "Chyba při načítání XSD: %p", e.getMessage()), e);
		}
	}

	private FileResult buildXmlResponse(byte[] data, RegzecRequest req) {
		// The action literal is used exactly as sent, so " a1 " ends up in the file name
		// unchanged.
		String name = "REGZEC_" + req.getRok() + "_" + req.getMesic() + "_" + req.getAkce() + ".xml";
		return new FileResult(name, CONTENT_TYPE_XML, data);
	}

	private FileResult buildPrezecXmlResponse(byte[] data, RegzecRequest req) {
		String name = "PREZEC_" + req.getRok() + "_" + req.getMesic() + "_" + req.getAkce() + ".xml";
		return new FileResult(name, CONTENT_TYPE_XML, data);
	}

}
