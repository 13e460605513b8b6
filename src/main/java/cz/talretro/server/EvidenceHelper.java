package cz.talretro.server;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.CustomDetail;
import cz.talretro.api.DataType;
import cz.talretro.api.DocumentReport;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.EvidenceTypeTree;
import cz.talretro.api.FileResult;
import cz.talretro.api.ImportStatus;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.ReportParameters;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.TranslationData;
import cz.talretro.api.XmlParameters;
import cz.talretro.api.actions.Action;
import cz.talretro.client.TalreTroClient;
import cz.talretro.config.WSBundle;
import cz.talretro.config.WSLangSetting;
import cz.talretro.dao.query.IOrder;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.exportimport.RelationHandler;
import cz.talretro.exportimport.XmlExporter;
import cz.talretro.exportimport.XmlImporter;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.reports.impl.WSReportHelper;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.server.changes.ChangesHelperImpl;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.edi.EDIException;
import cz.talretro.service.edi.EDIExporter;
import cz.talretro.service.exporter.ExporterFactory;
import cz.talretro.service.exporter.ICalendarExport;
import cz.talretro.service.exporter.RSSExporter;
import cz.talretro.service.exporter.VCardExport;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.impl.WSViewBLImpl;
import cz.talretro.service.importer.ImporterFactory;
import cz.talretro.service.w.impl.CertificateHelper;
import cz.talretro.service.w.impl.OsCertBLImpl;
import cz.talretro.service.w.impl.UzivatelBLImpl;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.XmlExportUrlResolver;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.WSCiselnikAPI;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.adr.Kontakt;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.w.OsCert;
import cz.talretro.vo.w.Uzivatel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvidenceHelper extends BaseAbstractEvidenceHelper implements Evidence {

	private static final Logger LOG = LoggerFactory.getLogger(EvidenceHelper.class);

	private static final String AUTOMATION_XML_TAG_PREFIX = "<automatizace";

	protected final EvidenceType evidenceType;
	
	protected final String evidenceName;

	private BundleAccessor bundleAccessor = null;

	/**
	 * Procedures listed here must not run in parallel.
	 */
	private final List<String> avoidConcurrentProcedures = Arrays.asList( // tyto se nesmi vykonavat paralelne
		"POZAD-VYDEJ",
		"PREP-SKL");
		
	/** 
	 * Regex vzor pro rozpoznání uložených filtrů (filter:...)
	 */
	private static final Pattern SAVED_FILTER = Pattern.compile("filter:(.*?)");

	public EvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
		super(companyContext, formId);
		this.evidenceType = evidenceType;
		this.evidenceName = evidenceName;
	}

	public Authenticator getAuthenticator() {
		return TalreTroClient.getAuthenticator();
	}

	public CompanyContext getCompanyContext() {
		return companyContext;
	}

	public TranslationData getTranslationDataForEvidence(RequestArgs requestArgs) {
		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());

		WSBundle bundle = getBundleTitles(requestArgs, voBL);
		WSLangSetting langSettings = bundle.getLangSetting(5, voBL.getFormCode());

		return getTranslationDataFromLangSetting(langSettings);
	}

	public EvidenceType getEvidenceType() {
		return evidenceType;
	}

	public String getName(RequestArgs requestArgs) {
		return getVoBL(requestArgs.getRequestContext()).getVoTitle();
	}

	public String getTagName(RequestArgs requestArgs) {
		WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());
		XmlExporter exporter = ExporterFactory.createXmlExporter(logika.getFormInfo().getId(), logika.getProject(), null);
		return exporter.getBeanTagName(logika);
	}

	public String getDbName(RequestArgs requestArgs) {
		WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());

		if (logika instanceof WSViewBLImpl) {
			// For a view, the DB name is taken from its master evidence. A view with no master
			// (form id -1) gives a null name.
			logika = ((WSViewBLImpl)logika).getMasterBeanFormId() != -1
			? ((WSViewBLImpl)logika).getMasterBeanVoBL() : null;
		}

		return logika != null ? logika.getMapping().convertToColumn(logika.getVoClassName(), "entity") : null;
	}

	public EvidenceTypeTree getEvidenceTypeExportTree(RequestArgs requestArgs) {
		RequestContext requestContext = requestArgs.getRequestContext();
		EvidenceType evidenceType = getEvidenceType();
		return buildEvidenceTypeExportTree(evidenceType.name(), evidenceType, (WSValueObjectBLImpl) getVoBL(requestContext), null);
	}

	private EvidenceTypeTree buildEvidenceTypeExportTree(String rootIdentifier, EvidenceType root, WSValueObjectBLImpl voBL, XmlExporter exporter) {
		LOG.debug("buildEvidenceTypeExportTree(rootIdentifier={}, root={}, voBL={}, exporter={})", rootIdentifier, root, voBL, exporter);

		// vytvoření defaultního exporteru
		if (exporter == null) {
			exporter = ExporterFactory.createXmlExporter(voBL.getFormInfo().getId(), voBL.getProject(), null);
		} else {
			// exporter pro podmnožinu
			exporter = exporter.createSetXmlExporter(voBL);
			// createSetXmlExporter returns a plain XmlExporter when there is no specialised one
			// for the subset. In that case a fresh exporter for the child's own form replaces it,
			// so that form's rules apply.
			if (XmlExporter.class.equals(exporter.getClass())) {
				// žádný specializovaný exporter neexistuje
				exporter = ExporterFactory.createXmlExporter(voBL.getFormInfo().getId(), voBL.getProject(), null);
			}
		}

		// zahrnutí polozek (detailu)
		exporter.getAddonInfo().add(ListParameters.AddonInfo.items);

		// načtení podmnožin
		List<String> childrenProps = new ArrayList<String>();
		exporter.modifyExportedPropertiesList(childrenProps, ListParameters.Info.full, voBL);
		// Removes duplicate property names while keeping their first-seen order, so no child
		// subtree is built twice and the child order stays stable.
		childrenProps = new ArrayList<String>(new LinkedHashSet<String>(childrenProps));

		// vytvoření stromu dílčích evidencí
		List<EvidenceTypeTree> children = new ArrayList<EvidenceTypeTree>();
		for (String childProps : childrenProps) {
			WSValueObjectBLImpl childVoBL = exporter.getVoBLForSet(childProps, voBL);
			if (childVoBL != null) {
				EvidenceType childEvidenceType = EvidenceTypeMapping.getEvidenceTypeForVoBL(childVoBL);
				if (childEvidenceType == null) {
					// Every exportable subset must map to an evidence type. A missing mapping
					// stops building the whole tree rather than leaving a silent gap.
					throw new IllegalStateException("neexistuje evidence pro " + root + "/" + childProps + " " + childVoBL.getFormInfo().getId());
				} // if IS NULL
				// The recursion passes the current exporter so that the child's set exporter is
				// derived from its parent. The depth follows the nesting of the export subsets.
				children.add(buildEvidenceTypeExportTree(childProps, childEvidenceType, childVoBL, exporter));
			} // if
		} // for

		return new EvidenceTypeTree(rootIdentifier, root, children);
	}

	public EvidenceTypeTree getEvidenceTypeImportTree(RequestArgs requestArgs) throws WSBusinessException {
		if (isImportAllowed()) {
			RequestContext requestContext = requestArgs.getRequestContext();
			EvidenceType evidenceType = getEvidenceType();
			return buildEvidenceTypeImportTree(evidenceType.name(), evidenceType, (WSValueObjectBLImpl) getVoBL(requestContext), null);
		} else {
			throw new UnsupportedOperationException("Import evidence "+this.evidenceType+" neni mozny");
		}
	}

	private EvidenceTypeTree buildEvidenceTypeImportTree(String rootIdentifier, EvidenceType root, WSValueObjectBLImpl voBL, XmlImporter importer) throws WSBusinessException {
		LOG.debug("buildEvidenceTypeImportTree(rootIdentifier={}, root={}, voBL={}, importer={})", rootIdentifier, root, voBL, importer);

		boolean disposeImporter = false;
		// vytvoření defaultního importéru
		if (importer == null) {
			importer = ImporterFactory.createXmlImporter(voBL, false, true);
			disposeImporter = true;
		} else {
			// importér pro podmnožinu
			importer = importer.createSetXmlImporter(null, rootIdentifier, voBL);
			if (XmlImporter.class.equals(importer.getClass())) {
				// žádný specializovaný importér neexistuje
				importer = ImporterFactory.createXmlImporter(voBL, true, true);
			}
		}

		// načtení podmnožin (jen u kořenového importéru)
		List<String> childrenProps = new ArrayList<String>();
		// Only the root importer (the one created here) lists child properties. A nested call
		// receives an importer from its parent, gets an empty list and becomes a leaf, so the
		// import tree is at most two levels deep.
		if (disposeImporter) {
			importer.modifyImportedPropertiesList(childrenProps);
		}

		// vytvoření stromu dílčích evidencí
		List<EvidenceTypeTree> children = new ArrayList<EvidenceTypeTree>();
		for (String childProps : childrenProps) {
			WSValueObjectBLImpl childVoBL = importer.getVoBLForSet(childProps);
			if (childVoBL != null) {
				// Children whose form id is 1030 are left out of the import tree without a mapping
				// lookup, so they never cause the missing-evidence exception below.
				if (childVoBL.getFormInfo().getId() != 1030) {
					EvidenceType childEvidenceType = EvidenceTypeMapping.getEvidenceTypeForVoBL(childVoBL);
					if (childEvidenceType == null) {
						throw new IllegalStateException("neexistuje evidence pro " + root + "/" + childProps + " " + childVoBL.getFormInfo().getId());
					} // if IS NULL
					// Children whose import is DISALLOWED are dropped silently. NOT_DIRECT
					// children are still included, because they can be imported through their
					// parent even though isImportAllowed rejects them on their own.
					if (ImportStatus.DISALLOWED != EvidenceTypeMapping.getImportStatus(childEvidenceType)) {
						children.add(buildEvidenceTypeImportTree(childProps, childEvidenceType, childVoBL, importer));
					} // if ImportStatus
				}
			} // if
		} // for

		// Only an importer created in this call is disposed. Importers handed down from a parent,
		// and set importers derived from them, are left to their owner.
		if (disposeImporter) {
			importer.dispose();
		}

		return new EvidenceTypeTree(rootIdentifier, root, children);
	}

	public boolean isImportAllowed() {
		ImportStatus importStatus = EvidenceTypeMapping.getImportStatus(getEvidenceType());
		// Both DISALLOWED and NOT_DIRECT block a direct import of this evidence.
		return ImportStatus.DISALLOWED != importStatus && ImportStatus.NOT_DIRECT != importStatus;
	}

	public boolean supportsFullText(RequestArgs requestArgs) {
		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
		String[] props = voBL.getFullTextSearchProperties();
		// A null or empty list of full-text properties means full-text search is not supported.
		return props != null && props.length > 0;
	}

	public boolean supportsSuggest(RequestArgs requestArgs) {
		Class voClass = getVoBL(requestArgs.getRequestContext()).getVoClass();
		return WSCiselnikAPI.class.isAssignableFrom(voClass);
	}

	public boolean getIsDoklad(RequestArgs requestArgs) {
		return Doklad.class.isAssignableFrom(getVoBL(requestArgs.getRequestContext()).getVoClass());
	}

	protected IOrder[] getDefaultOrders(RequestArgs requestArgs) throws WSBusinessException {
		WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());
		XmlExporter exporter = ExporterFactory.createXmlExporter(logika.getFormInfo().getId(), logika.getProject(), null);
		return exporter.getDefaultOrders();
	}

	protected CertificateHelper getCertificateHelper(RequestContext requestContext, WSValueObjectBL bl) {
		try {
			UzivatelBLImpl uzivBL = (UzivatelBLImpl)bl.getVoBL(20024);
			String username = requestContext.getUserContext().getUser().getUsername();
			Uzivatel uziv = uzivBL.findByCode(username);
			// Each of the lookups below ends with null when nothing is found. Business and IO
			// failures are swallowed and also give null, so callers must handle null as "no server
			// certificate".
			if (uziv == null) {
				LOG.error("Nebyl nalezen uzivatel '{}'", username);
				return null;
			}

			// Only the user's certificate of server type is used. When there are several,
			// findFirstTO picks just one.
			WSFilters.WSFilter fil = WSFilters.and(WSFilters.eq("uzivatel", uziv), WSFilters.eq("typCertK", "typCert.server"));
			OsCertBLImpl certBL = (OsCertBLImpl)bl.getVoBL(1015);
			OsCert cert = certBL.findFirstTO(fil);
			if (cert == null) {
				return null;
			}
			// The certificate is opened with the password of the user making the request.
			return certBL.getCertificateHelper(cert, requestContext.getUserContext().getUser().getPassword());
		} catch (WSBusinessException | IOException ex) {
			// nothing to do here
		}
		return null;
	}

	protected void generateXml(DataWriter writer, WSValueObjectBL logika, Iterator<? extends WSValueObject> data, ListParameters.Info info, CustomDetail customDetail, Set<ListParameters.AddonInfo> addonInfo, ListParameters.InfoMode mode, Integer rowCount, XmlParameters xmlParameters, boolean isDetail, RelationHandler relationHandler, DataType dataType) throws WSBusinessException {
		generateXml(writer, logika, data, info, customDetail, addonInfo, mode, rowCount, xmlParameters,
			isDetail, relationHandler, dataType, null, null);
	}

	protected void generateXml(DataWriter writer, WSValueObjectBL logika, Iterator<? extends WSValueObject> data, ListParameters.Info info, CustomDetail customDetail, Set<ListParameters.AddonInfo> addonInfo, ListParameters.InfoMode mode, Integer rowCount, XmlParameters xmlParameters, boolean isDetail, RelationHandler relationHandler, DataType dataType, List<WSValueObject> attachments, List<Action> actions) throws WSBusinessException {
		LOG.debug("generateXml(writer={}, logika={}, data, info={}, customDetail={}, addonInfo={}, mode={}, rowCount={}, xmlParameters={}, isDetail={}, relationHandler={}, dataType={}, attachments)", writer,logika, info, customDetail, addonInfo, mode, rowCount, xmlParameters, isDetail, relationHandler, dataType);

		XmlExporter exporter = ExporterFactory.createXmlExporter(logika.getFormInfo().getId(), logika.getProject(), relationHandler);

		if (info != null) {
			exporter.setInfo(info);
		}
		if (customDetail != null) {
			exporter.setCustomDetail(customDetail);
		}
		if (dataType != null) {
			exporter.setDataType(dataType);
		}
		if (mode != null) {
			exporter.setMode(mode);
		}
		// Optional settings are applied only when given, so the exporter's own defaults stay in
		// place otherwise. getUseInternalIds and getStitkyAsIds are unboxed here and must not be
		// null.
		if (xmlParameters.getUseExtIds() != null) {
			exporter.setMatchExtIds(xmlParameters.getUseExtIds());
		}
		if (xmlParameters.getExportStitkyGroup() != null) {
			exporter.setExportStitkyGroup(xmlParameters.getExportStitkyGroup());
		}
		if (xmlParameters.getAsGui() != null) {
			exporter.setExportAsGui(xmlParameters.getAsGui());
		}
		if (xmlParameters.getAccessAttribs() != null) {
			exporter.setAccessAttribs(xmlParameters.getAccessAttribs());
		}
		if (xmlParameters.getUseInternalIds()) {
			exporter.setUseInternalIds(true);
		}
		if (xmlParameters.getStitkyAsIds()) {
			exporter.setStitkyAsIds(true);
		}
		// These settings are always copied, even when they are false, so they overwrite the
		// exporter defaults.
		exporter.setExportSettings(xmlParameters.getExportSetting());

		exporter.setNoExtIds(xmlParameters.isNoExtIds());
		exporter.setNoTmpIds(xmlParameters.isNoTmpIds());
		exporter.setNoIds(xmlParameters.isNoIds());

		// pro formát peppol se exportují položky i u dokladů bez položek
		exporter.setExportPolozkyEvenIfBezPolozek("peppol".equals(xmlParameters.getFormat()));

		exporter.setRubyModeEvidenceName(this.evidenceName);
		if (addonInfo != null) {
			exporter.setAddonInfo(addonInfo);
		}
		if (rowCount != null) {
			exporter.setRowCount(rowCount);
		}
		if (xmlParameters.isAddGlobalVersion()) {
			exporter.setGlobalVersion(ChangesHelperImpl.INSTANCE.getCurrentGlobalVersion());
		}
		// Commentary is turned off for GUI-style output, for a dry run, or when the caller asks
		// for no comments. Otherwise the exporter default is kept.
		if (Boolean.TRUE.equals(xmlParameters.getAsGui())
			|| ListParameters.InfoMode.dry_run == mode
			|| xmlParameters.isNoComments())
		{
			exporter.setWriteCommentary(false);
		}

		// Attachments and actions are set even when they are null. The shorter overload always
		// passes null for both.
		exporter.setAttachments(attachments);
		exporter.setActions(actions);
		// setValues does the actual writing, so every setting must already be applied before this
		// call.
		exporter.setValues(logika, writer, data, isDetail);
	}

	protected FileResult generateICalendar(Locale locale, WSValueObjectBL logika, Iterator<? extends WSValueObject> data) throws WSBusinessException {
		LOG.debug("generateICalendar(locale={}, logika={}, data)", locale, logika);

		ICalendarExport exporter = new ICalendarExport(logika);
		exporter.setValues(data, locale);
		String content = exporter.getContent();
		byte[] resultBytes = content.getBytes(StandardCharsets.UTF_8);
		return new FileResult(getEvidenceType().getPath() + DataType.icalendar.getSuffix(), DataType.icalendar.getContentType(), resultBytes);
	}

	protected Object generateVCardFromSingleObject(WSValueObjectBL logika, WSValueObject obj) throws WSBusinessException {
		LOG.debug("generateVCardFromSingleObject(logika={}, obj={})", logika, obj);

		// The vCard file name comes from the record: the name for an Adresar, or "surname
		// given-name" for a Kontakt. For any other type it stays empty and the file name is just
		// the suffix, for example ".vcf"-style output with no base name.
		String name = "";
		if (obj instanceof Adresar) {
			Adresar adresar =  (Adresar)obj;
			name = adresar.getNazev();
		} else if (obj instanceof Kontakt) {
			Kontakt kontakt = (Kontakt)obj;
			// A Kontakt with missing name parts still produces text, such as "null Jan", because
			// string concatenation does not skip nulls.
			name = kontakt.getPrijmeni() + " " + kontakt.getJmeno();
		}

		String result = doGenerateVCard(logika, Collections.singleton(obj).iterator());
		byte[] resultBytes = result.getBytes(StandardCharsets.UTF_8);
		return new FileResult(name + DataType.vcard.getSuffix(), DataType.vcard.getContentType(), resultBytes);
	}

	protected FileResult generateVCard(WSValueObjectBL logika, Iterator<? extends WSValueObject> data) throws WSBusinessException {
		String content = doGenerateVCard(logika, data);
		byte[] resultBytes = content.getBytes(StandardCharsets.UTF_8);
		return new FileResult(getEvidenceType().getPath() + DataType.vcard.getSuffix(), DataType.vcard.getContentType(), resultBytes);
	}

	protected String doGenerateVCard(WSValueObjectBL logika, Iterator<? extends WSValueObject> data) throws WSBusinessException {
		VCardExport exporter= new VCardExport(logika);
		exporter.setValues(data, true);
		return exporter.getContent();
	}

	protected InputStream generateRSS(WSValueObjectBL logika, Iterator<? extends WSValueObject> data, XmlExportUrlResolver urlResolver, Locale locale) throws WSBusinessException {
		RSSExporter exporter = new RSSExporter(logika, urlResolver, locale);
		return exporter.setValues(data, true);
	}

	protected FileResult generateEDI(WSValueObjectBL logika, Iterator<? extends WSValueObject> data) throws WSBusinessException, EDIException, IOException {
		EDIExporter exporter  = ExporterFactory.createEDIExporter(logika);
		// A null exporter means this evidence has no EDI support. That becomes a localized
		// business error instead of an empty file.
		if (exporter != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The EDI exporter needs a document BL. With an exporter present, logika is cast
			// without a check, so it must be a DokladBLImpl.
			exporter.export(out, data, (DokladBLImpl) logika);
			byte[] resultBytes = out.toByteArray();
			return new FileResult(exporter.getFileName(), DataType.edi.getContentType(), resultBytes);
		} else {
			throw new WSBusinessException(logika.getMessage("ediNotSuportedInEvid", "Formát EDI není v této evidenci podporován."));
		}
	}

	protected FileResult generatePdfForSingleVo(final WSValueObjectBL voBL, final WSValueObject vo, final RequestArgs requestArgs, final ParametersHolder parameters, final DataType dataType) throws WSBusinessException {
		ReportParameters reportParameters = parameters.getParameter(ReportParameters.class);
		// Single-record PDF and XLS export pass no list parameters, limit or offset. The dataType
		// argument only chooses between xlsx and xls.
		return generatePdf(voBL, Collections.singletonList(vo).iterator(), requestArgs.getRequestContext(), reportParameters, null, null, null);
	}

	protected FileResult generateXlsForSingleVo(final WSValueObjectBL voBL, final WSValueObject vo, final RequestArgs requestArgs, final ParametersHolder parameters, final DataType dataType) throws WSBusinessException {
		ReportParameters reportParameters = parameters.getParameter(ReportParameters.class);
		boolean isXlsx = dataType == DataType.xlsx;
		return generateXls(voBL, Collections.singletonList(vo).iterator(), requestArgs.getRequestContext(), reportParameters, null, null, null, isXlsx);
	}

	protected FileResult generatePdf(WSValueObjectBL logika, Iterator<? extends WSValueObject> data, RequestContext requestContext, ReportParameters reportParameters, ListParameters listParameters, Long limit, Long offset) throws WSBusinessException {
		DocumentReport report = doGeneratePdf(logika, data, requestContext, reportParameters, listParameters, limit, offset);
		return getFileResult(report, DataType.pdf);
	}

	protected FileResult generateXls(WSValueObjectBL logika, Iterator<? extends WSValueObject> data, RequestContext requestContext, ReportParameters reportParameters, ListParameters listParameters, Long limit, Long offset, boolean isXlsx) throws WSBusinessException {
		DocumentReport report = doGenerateXls(logika, data, requestContext, reportParameters, listParameters, limit, offset, isXlsx);
		return getFileResult(report, isXlsx ? DataType.xlsx : DataType.xls);
	}

	/**
	 * Načte data; má-li sestava definované řazení, použije je a poté
	 * obnoví původní řazení.
	 */
	@Override
	protected List<? extends WSValueObject> readDataIfNoDefined(WSValueObjectBL logika, Iterator<? extends WSValueObject> data, ListParameters listParameters, Long limit, Long offset, List<? extends WSValueObject> list, WSReportImpl reportBL, WSReportDescriptor reportDescriptor) throws WSBusinessException {
		List<String> ordering = reportDescriptor.getOrdering();
		IOrder[] oldOrder = null;

		try {
			if (ordering != null) {
				Set<IOrder> orderSet = new WSReportHelper().prepareOrderingByReportDescriptor(reportBL, logika, reportDescriptor);
				if (orderSet != null && !orderSet.isEmpty()) {
					// The current order is captured only when a replacement is actually applied.
					// An empty order set keeps the existing sorting.
					oldOrder = logika.getOrder();
					logika.setOrder(orderSet.toArray(new IOrder[0]));
				}
			}

			// The data iterator passed in is ignored and always replaced by a fresh read. Only
			// this read sees the report ordering, because the old order is put back in the finally
			// block.
			data = readData(logika, listParameters, limit, offset, DataType.pdf);
			list = WSUtils.iteratorToList(data);
		} finally {
			// The old order is restored in finally, even when reading throws, so a report ordering
			// never leaks into later uses of the same shared logika. oldOrder stays null when the
			// report defines no ordering or it resolves to an empty set, and then nothing is
			// reset.
			if (oldOrder != null) {
				logika.setOrder(oldOrder);
			}
		}

		return list;
	}
}
