/*
 * Implements the REST operations of one evidence type on top of a per-request value-object
 * business layer (BL) obtained through getVoBL. These operations are listing with filters,
 * ordering and paging, reading, copying or creating one record, deleting, importing XML, ISDOC or
 * EDI data, and describing properties, relations, actions and custom buttons. Read paths store
 * order and secondary filters on the BL before data is read, then hand the value objects to an
 * exporter that writes XML, JSON, CSV, PDF, XLS or other formats, with an optional XSLT on input
 * and output. Imports run through a BatchImportHelper, and a dry run is rolled back only after its
 * result has been rendered. Permission checks combine project privileges for formId with the
 * evidence-level prohibitions in newProhibited, copyProhibited, editProhibited and
 * deleteProhibited.
 */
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
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import cz.talretro.api.DetailParameters;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.api.ImportResultParameters;
import cz.talretro.api.ImportStats;
import cz.talretro.dao.WSDaoLocalizedException;
import cz.talretro.net.server.action.ActionTool;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSCiselnikBL;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.service.dok.impl.IsDocApiHelper;
import cz.talretro.service.dok.impl.IsDocHelper;
import cz.talretro.service.edi.EDIImporter;
import cz.talretro.service.impl.WSReportAdapterImpl;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.service.ucto.impl.TypUcOpBLImpl;
import cz.talretro.service.w.impl.ParamConstants;
import cz.talretro.service.w.impl.ParamProvider;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.stapler.export.IncludePathMatcherImpl;
import cz.talretro.stapler.export.JSONDataWriter;
import cz.talretro.stapler.export.XMLDataWriter;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSToXml;
import cz.talretro.util.WSXMLUncorrectException;
import cz.talretro.vo.ConvertBLToViewBLInDryRun;
import cz.talretro.vo.Modul;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.ucto.TypUcOp;
import cz.talretro.vo.w.Priloha;
import java.io.StringWriter;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;
import javax.xml.stream.XMLStreamException;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import com.sun.jersey.api.NotFoundException;
import cz.talretro.WSProject;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.FormatParameters;
import cz.talretro.api.JavaScriptContentWrapper;
import cz.talretro.api.XmlContentWrapper;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.io.ByteArrayIfExceedFileOutputStream;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.EvidenceResourceAccessor;
import cz.talretro.net.server.services.authn.AuthnHelper;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessRTException;
import cz.talretro.service.WSUserErrorException;
import cz.talretro.service.dok.impl.PolDoklBLImpl;
import cz.talretro.service.importer.BatchImportHelper;
import cz.talretro.stapler.export.XMLStreamReaderWrapperImpl;
import cz.talretro.util.WSStreamUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.vo.dok.PolDokl;
import cz.talretro.vo.w.Xslt;
import cz.talretro.xml.XSLTool;
import cz.talretro.xml.XsltExtensionDeniedException;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.Objects;
import java.util.regex.Matcher;
import javax.ws.rs.core.Request;
import javax.xml.stream.XMLStreamWriter;
import cz.talretro.api.ListParameters.InfoMode;
import cz.talretro.config.WSValSetting;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.WSNamedFilter;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.exportimport.PagingIterator;
import cz.talretro.exportimport.XLSExporter;
import cz.talretro.service.UctoBundleAccessorImpl;
import cz.talretro.service.WSBusinessTxTask;
import cz.talretro.service.WSFilterGroups;
import cz.talretro.util.WSFilterLocalizator;
import cz.talretro.util.WSValidationUtil;
import cz.talretro.vo.w.Filtr;
import cz.talretro.wql.Wql;
import cz.talretro.wql.env.WqlEnvironment;
import java.io.OutputStreamWriter;
import org.apache.poi.ss.usermodel.Workbook;
import cz.talretro.api.AutomationEvidence;
import cz.talretro.dao.WSMapping;
import cz.talretro.dao.query.WSFkOrder;
import cz.talretro.dao.query.WSOrder;
import cz.talretro.exportimport.XmlAliases;
import cz.talretro.service.ZamekException;
import cz.talretro.service.w.impl.AutomationBLImpl;
import cz.talretro.service.w.impl.ZamekBLImpl;
import cz.talretro.stapler.export.CsvDataWriter;
import cz.talretro.util.WSBeanUtils;
import cz.talretro.util.WSClassUtil;
import cz.talretro.vo.Dictionary;
import cz.talretro.vo.Klicable;
import cz.talretro.vo.UnknownPropertyException;
import cz.talretro.vo.VirtualFieldSqlExpression;
import cz.talretro.vo.WSVoShortCut;
import cz.talretro.vo.Zamekable;
import cz.talretro.api.FieldType;
import cz.talretro.api.LokCisDescriptor;
import cz.talretro.api.PropertyDescriptor;
import cz.talretro.api.PropertyDescriptorDeveloper;
import cz.talretro.exportimport.ImportContext;
import cz.talretro.service.UcelableBL;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.WSMassUpdateableBL;
import cz.talretro.service.gdpr.GdprFieldType;
import cz.talretro.server.MultiEvidenceTypeProcessor;
import cz.talretro.service.importer.EmptyImportContext;
import cz.talretro.vo.WSLokCiselnik;
import cz.talretro.vo.WSRelation;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import cz.talretro.api.ActionDescriptor;
import cz.talretro.api.ActionDescriptorIsService;
import cz.talretro.api.ActionMakesSense;
import cz.talretro.api.DokladEvidence;
import cz.talretro.api.EvidenceFilterGroup;
import cz.talretro.api.PropertyNames;
import cz.talretro.api.RelationsConstants;
import cz.talretro.api.ReportDescriptor;
import cz.talretro.api.SubEvidenceParams;
import cz.talretro.api.UserContext;
import cz.talretro.api.WSNamedFilterDescriptor;
import cz.talretro.api.WorkflowDescriptor;
import cz.talretro.service.ActionTask;
import cz.talretro.service.PrilohableBL;
import cz.talretro.service.UdalostableBL;
import cz.talretro.service.WSFilterGroup;
import cz.talretro.service.WSFilterObject;
import cz.talretro.service.adr.impl.AdrUdalostBLImpl;
import cz.talretro.service.dok.DokladBL;
import cz.talretro.service.w.impl.PrilohaBLImpl;
import cz.talretro.service.w.impl.UcelBLImpl;
import cz.talretro.vo.WSIdable;
import cz.talretro.FunctionWithWSBusinessException;
import cz.talretro.api.CustomButtonProvider;
import cz.talretro.api.EditInfo;
import cz.talretro.api.ObjectTitle;
import cz.talretro.api.SmtpConf;
import cz.talretro.custombutton.CustomButtonProviderImpl;
import cz.talretro.dao.query.WSQueryConstants;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.service.ConcurrentAccessException;
import cz.talretro.service.EnabledAuthAbilities;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBeanAccessibility;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSLocalizedBL;
import cz.talretro.service.mail.MailUtil;
import cz.talretro.service.nast.impl.UcetniObdobiBLImpl;
import cz.talretro.service.w.impl.CustomButtonBLImpl;
import cz.talretro.service.w.impl.VazbaTypBLImpl;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.vo.UserAction;
import cz.talretro.vo.WSViewVo;
import cz.talretro.vo.nast.UcetniObdobi;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Server-side implementation of Evidence.
 * <p>
 * Serves a single evidence over the REST layer: resolves record ids, loads or creates one value
 * object, renders it in the requested data type and runs XML imports, with optional XSLT applied
 * to input and output.
 *
 * @see EvidenceType
 */
@SuppressWarnings("squid:S3740") // "Raw types" shouldn't be used
public class EvidenceHelper extends BaseAbstractEvidenceHelper implements Evidence {

	private static final Logger LOG = LoggerFactory.getLogger(EvidenceHelper.class);

	/**
	 * Prefix searched for as plain text in the raw import bytes; when an XML body contains it,
	 * initAutomationImportContext sets the automation server URL for the duration of importData.
	 */
	private static final String AUTOMATION_XML_TAG_PREFIX = "<automatizace";

    /**
     * Evidence type.
     */
    protected final EvidenceType evidenceType;
	
	/**
	 * Name under which this evidence was registered. It is passed to the exporter as the Ruby-mode
	 * evidence name and to the Peppol helpers, used with evidenceType to fetch this evidence again
	 * in getInstanceObjectId, and handed to allowReadSubevidenceWithoutPrivileges.
	 */
	protected final String evidenceName;

	/**
	 * Null until the first getBundleAccessor call, which creates it; after that the same accessor
	 * is returned for the lifetime of this helper.
	 */
	private BundleAccessor bundleAccessor = null;

	/**
	 * Passed as the avoid list to blockingQuery by assertConcurrentQueryCall, so a running action
	 * with one of these codes blocks the requested one; localizeAction has a title for both codes.
	 */
	private final List<String> avoidConcurrentProcedures = Arrays.asList( // tyto se nesmi vykonavat paralelne
		"POZAD-VYDEJ",
		"PREP-SKL");

    /**
     * Used with matches(), so the whole text must start with 'filter:'. Although the group is
     * reluctant, matches() forces it to run to the end, so 'filter:abc' captures 'abc' and
     * 'xfilter:abc' does not match at all.
     */
    private static final Pattern SAVED_FILTER = Pattern.compile("filter:(.*?)");

	/**
	 * formId goes to the base class and is the form id used by the privilege checks below that
	 * take formId, such as hasReadPrivilege(formId) in listTx and hasDeletePrivilege(formId, vo)
	 * in delete.
	 */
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

	/**
	 * Looks up the language setting of type 5 for the BL's form code in the title bundle built
	 * from the user's language, the legislation country and the project title settings, then
	 * converts it. A null setting yields a TranslationData with nothing filled in.
	 */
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

	/**
	 * Creates a throwaway default exporter for the BL's form id only to ask which XML tag the bean
	 * is written under.
	 */
	public String getTagName(RequestArgs requestArgs) {
		WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());
		XmlExporter exporter = ExporterFactory.createXmlExporter(logika.getFormInfo().getId(), logika.getProject(), null);
		return exporter.getBeanTagName(logika);
	}

	/**
	 * For a view BL the column comes from its master BL. A view whose master form id is -1 has no
	 * master and gives null. The result is the mapping's column for the property name 'entity' on
	 * the VO class.
	 */
	public String getDbName(RequestArgs requestArgs) {
		WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());

		if (logika instanceof WSViewBLImpl) {
			logika = ((WSViewBLImpl)logika).getMasterBeanFormId() != -1
			? ((WSViewBLImpl)logika).getMasterBeanVoBL() : null;
		}

		// logika is null only for a view without a master bean.
		return logika != null ? logika.getMapping().convertToColumn(logika.getVoClassName(), "entity") : null;
	}

	/**
	 * Starts the recursive export tree at this evidence, with the type's enum name as root
	 * identifier and no parent exporter, so the builder creates a default one. The BL must be a
	 * WSValueObjectBLImpl because of the cast.
	 */
	public EvidenceTypeTree getEvidenceTypeExportTree(RequestArgs requestArgs) {
		RequestContext requestContext = requestArgs.getRequestContext();
		EvidenceType evidenceType = getEvidenceType();
		return buildEvidenceTypeExportTree(evidenceType.name(), evidenceType, (WSValueObjectBLImpl) getVoBL(requestContext), null);
	}

	/**
	 * Builds the tree of sub-evidences that an export of voBL contains. Each level asks its
	 * exporter which set properties are exported at full info, drops duplicates, resolves each set
	 * to a child BL and its evidence type, and recurses with the current exporter so the child can
	 * obtain a specialized set exporter. Sets without a child BL are skipped, and a child BL with
	 * no mapped evidence type aborts the whole build with IllegalStateException.
	 */
	private EvidenceTypeTree buildEvidenceTypeExportTree(String rootIdentifier, EvidenceType root, WSValueObjectBLImpl voBL, XmlExporter exporter) {
		LOG.debug("buildEvidenceTypeExportTree(rootIdentifier={}, root={}, voBL={}, exporter={})", rootIdentifier, root, voBL, exporter);

		// vytvoření defaultního exporteru
		if (exporter == null) {
			exporter = ExporterFactory.createXmlExporter(voBL.getFormInfo().getId(), voBL.getProject(), null);
		} else {
			// exporter pro podmnožinu
			exporter = exporter.createSetXmlExporter(voBL);
			// An exact class comparison, not instanceof: only the plain base class is replaced by
			// a factory exporter for the child BL's form id, while any subclass returned by
			// createSetXmlExporter is kept.
			if (XmlExporter.class.equals(exporter.getClass())) {
				// žádný specializovaný exporter neexistuje
				exporter = ExporterFactory.createXmlExporter(voBL.getFormInfo().getId(), voBL.getProject(), null);
			}
		}

		// zahrnutí polozek (detailu)
		exporter.getAddonInfo().add(ListParameters.AddonInfo.items);

		// načtení podmnožin
		List<String> childrenProps = new ArrayList<String>();
		// The list starts empty and is filled by the exporter with set property names for
		// Info.full. The next line removes duplicates in first-seen order, e.g. [a, b, a] becomes
		// [a, b].
		exporter.modifyExportedPropertiesList(childrenProps, ListParameters.Info.full, voBL);
		childrenProps = new ArrayList<String>(new LinkedHashSet<String>(childrenProps));

		// vytvoření stromu dílčích evidencí
		List<EvidenceTypeTree> children = new ArrayList<EvidenceTypeTree>();
		for (String childProps : childrenProps) {
			WSValueObjectBLImpl childVoBL = exporter.getVoBLForSet(childProps, voBL);
			if (childVoBL != null) {
				EvidenceType childEvidenceType = EvidenceTypeMapping.getEvidenceTypeForVoBL(childVoBL);
				if (childEvidenceType == null) {
					// Fails the whole tree rather than leaving a silent gap when a set resolves to
					// a BL that has no evidence type.
					throw new IllegalStateException("neexistuje evidence pro " + root + "/" + childProps + " " + childVoBL.getFormInfo().getId());
				} // if IS NULL
				// The current exporter is passed down so that the child level derives its set
				// exporter from it.
				children.add(buildEvidenceTypeExportTree(childProps, childEvidenceType, childVoBL, exporter));
			} // if
		} // for

		return new EvidenceTypeTree(rootIdentifier, root, children);
	}

	/**
	 * Only evidences whose import status is neither DISALLOWED nor NOT_DIRECT build a tree; for
	 * the others UnsupportedOperationException is thrown before any BL is fetched.
	 */
	public EvidenceTypeTree getEvidenceTypeImportTree(RequestArgs requestArgs) throws WSBusinessException {
		if (isImportAllowed()) {
			RequestContext requestContext = requestArgs.getRequestContext();
			EvidenceType evidenceType = getEvidenceType();
			return buildEvidenceTypeImportTree(evidenceType.name(), evidenceType, (WSValueObjectBLImpl) getVoBL(requestContext), null);
		} else {
			throw new UnsupportedOperationException("Import evidence "+this.evidenceType+" neni mozny");
		}
	}

	/**
	 * Import counterpart of the export tree, with these differences. Only the root call, which
	 * creates its own importer, lists child sets, so child calls produce leaves and the tree is at
	 * most two levels deep. Children with form id 1030 are skipped, and children whose evidence
	 * type has import status DISALLOWED are left out, while NOT_DIRECT children stay. The root
	 * importer is disposed before returning.
	 */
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
			// Same exact-class rule as in the export tree: only a plain XmlImporter is replaced by
			// a factory importer for the child BL.
			if (XmlImporter.class.equals(importer.getClass())) {
				// žádný specializovaný importér neexistuje
				importer = ImporterFactory.createXmlImporter(voBL, true, true);
			}
		}

		// načtení podmnožin (jen u kořenového importéru)
		List<String> childrenProps = new ArrayList<String>();
		// disposeImporter doubles as the root marker: child calls keep the list empty and
		// therefore add no grandchildren.
		if (disposeImporter) {
			importer.modifyImportedPropertiesList(childrenProps);
		}

		// vytvoření stromu dílčích evidencí
		List<EvidenceTypeTree> children = new ArrayList<EvidenceTypeTree>();
		for (String childProps : childrenProps) {
			WSValueObjectBLImpl childVoBL = importer.getVoBLForSet(childProps);
			if (childVoBL != null) {
				// Children of form 1030 never enter the import tree, even when they map to an
				// evidence type.
				if (childVoBL.getFormInfo().getId() != 1030) {
					EvidenceType childEvidenceType = EvidenceTypeMapping.getEvidenceTypeForVoBL(childVoBL);
					if (childEvidenceType == null) {
						throw new IllegalStateException("neexistuje evidence pro " + root + "/" + childProps + " " + childVoBL.getFormInfo().getId());
					} // if IS NULL
					if (ImportStatus.DISALLOWED != EvidenceTypeMapping.getImportStatus(childEvidenceType)) {
						children.add(buildEvidenceTypeImportTree(childProps, childEvidenceType, childVoBL, importer));
					} // if ImportStatus
				}
			} // if
		} // for

		// Only the importer created by this call is disposed; importers received from a parent are
		// left to that parent.
		if (disposeImporter) {
			importer.dispose();
		}

		return new EvidenceTypeTree(rootIdentifier, root, children);
	}

	/**
	 * NOT_DIRECT counts as not allowed here, although buildEvidenceTypeImportTree still lists
	 * NOT_DIRECT children; only DISALLOWED removes a child there.
	 */
	public boolean isImportAllowed() {
		ImportStatus importStatus = EvidenceTypeMapping.getImportStatus(getEvidenceType());
		return ImportStatus.DISALLOWED != importStatus && ImportStatus.NOT_DIRECT != importStatus;
	}

	/**
	 * True when the BL declares at least one full-text property; a null array and an empty array
	 * both mean no support.
	 */
	public boolean supportsFullText(RequestArgs requestArgs) {
		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
		String[] props = voBL.getFullTextSearchProperties();
		return props != null && props.length > 0;
	}

	/**
	 * Suggest mode is offered only for VO classes assignable to WSCiselnikAPI; in suggest mode
	 * listTx throws NotFoundException for any other class.
	 */
	public boolean supportsSuggest(RequestArgs requestArgs) {
		Class voClass = getVoBL(requestArgs.getRequestContext()).getVoClass();
		return WSCiselnikAPI.class.isAssignableFrom(voClass);
	}

	public boolean getIsDoklad(RequestArgs requestArgs) {
		return Doklad.class.isAssignableFrom(getVoBL(requestArgs.getRequestContext()).getVoClass());
	}

	/**
	 * Default orders come from a fresh exporter for the BL's form id; setDefaultOrder applies them
	 * only when the array is non-empty.
	 */
	protected IOrder[] getDefaultOrders(RequestArgs requestArgs) throws WSBusinessException {
		WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());
		XmlExporter exporter = ExporterFactory.createXmlExporter(logika.getFormInfo().getId(), logika.getProject(), null);
		return exporter.getDefaultOrders();
	}

	/**
	 * Finds the requesting user's record by username through the BL of form 20024, then the first
	 * OsCert of that user whose typCertK is 'typCert.server', and builds a CertificateHelper with
	 * the user's password. Returns null when the user or the certificate is missing, or when a
	 * WSBusinessException or IOException occurs; only a missing user is logged. generateIsdoc
	 * passes a null result on to IsDocHelper.
	 */
	protected CertificateHelper getCertificateHelper(RequestContext requestContext, WSValueObjectBL bl) {
		try {
			UzivatelBLImpl uzivBL = (UzivatelBLImpl)bl.getVoBL(20024);
			String username = requestContext.getUserContext().getUser().getUsername();
			Uzivatel uziv = uzivBL.findByCode(username);
			if (uziv == null) {
				LOG.error("Nebyl nalezen uzivatel '{}'", username);
				return null;
			}

			// Both conditions must hold: the certificate belongs to this user and is of the server
			// type.
			WSFilters.WSFilter fil = WSFilters.and(WSFilters.eq("uzivatel", uziv), WSFilters.eq("typCertK", "typCert.server"));
			OsCertBLImpl certBL = (OsCertBLImpl)bl.getVoBL(1015);
			OsCert cert = certBL.findFirstTO(fil);
			if (cert == null) {
				return null;
			}
			return certBL.getCertificateHelper(cert, requestContext.getUserContext().getUser().getPassword());
		} catch (WSBusinessException | IOException ex) {
			// nothing to do here
		}
		return null;
	}

	/**
	 * Shorthand that renders without attachments and without actions.
	 */
	protected void generateXml(DataWriter writer, WSValueObjectBL logika, Iterator<? extends WSValueObject> data, ListParameters.Info info, CustomDetail customDetail, Set<ListParameters.AddonInfo> addonInfo, ListParameters.InfoMode mode, Integer rowCount, XmlParameters xmlParameters, boolean isDetail, RelationHandler relationHandler, DataType dataType) throws WSBusinessException {
		generateXml(writer, logika, data, info, customDetail, addonInfo, mode, rowCount, xmlParameters,
			isDetail, relationHandler, dataType, null, null);
	}

	/**
	 * Rendering step shared by list, detail, CSV and import-result output. It builds an exporter
	 * for the BL's form id with the relation handler, copies each supplied option onto it and lets
	 * setValues write all data through the writer. Null info, customDetail, dataType, mode,
	 * addonInfo and rowCount keep the exporter's defaults. xmlParameters must not be null, since
	 * its getters are called directly.
	 */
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
		// Each nullable XmlParameters option is forwarded only when present, so an absent request
		// parameter keeps the exporter's own default.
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
		// Only a true value is forwarded for internal ids and stitky as ids; false leaves whatever
		// default the exporter has.
		if (xmlParameters.getUseInternalIds()) {
			exporter.setUseInternalIds(true);
		}
		if (xmlParameters.getStitkyAsIds()) {
			exporter.setStitkyAsIds(true);
		}
		// From here the export settings and the three no-id flags are copied unconditionally, so
		// these values always come from XmlParameters, even when false or null.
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
		// The current global version is fetched from ChangesHelperImpl at render time and only
		// when the request asks for it.
		if (xmlParameters.isAddGlobalVersion()) {
			exporter.setGlobalVersion(ChangesHelperImpl.INSTANCE.getCurrentGlobalVersion());
		}
		// Commentary is switched off for GUI output, for dry-run mode, which is the mode
		// createResultWriter uses for import results, and when the request sets noComments.
		if (Boolean.TRUE.equals(xmlParameters.getAsGui())
			|| ListParameters.InfoMode.dry_run == mode
			|| xmlParameters.isNoComments())
		{
			exporter.setWriteCommentary(false);
		}

		// Attachments and actions are handed over even when null; the actual writing happens in
		// setValues, which receives the writer, the data iterator and isDetail.
		exporter.setAttachments(attachments);
		exporter.setActions(actions);
		exporter.setValues(logika, writer, data, isDetail);
	}

	/**
	 * The whole calendar is built as text, encoded as UTF-8 and named after the evidence path plus
	 * the icalendar suffix.
	 */
	protected FileResult generateICalendar(Locale locale, WSValueObjectBL logika, Iterator<? extends WSValueObject> data) throws WSBusinessException {
		LOG.debug("generateICalendar(locale={}, logika={}, data)", locale, logika);

		ICalendarExport exporter = new ICalendarExport(logika);
		exporter.setValues(data, locale);
		String content = exporter.getContent();
		byte[] resultBytes = content.getBytes(StandardCharsets.UTF_8);
		return new FileResult(getEvidenceType().getPath() + DataType.icalendar.getSuffix(), DataType.icalendar.getContentType(), resultBytes);
	}

	/**
	 * The file name is taken from the object itself: an Adresar uses its nazev, a Kontakt uses
	 * prijmeni, a space and jmeno, and any other type gets an empty name, so the file name is then
	 * just the vcard suffix.
	 */
	protected Object generateVCardFromSingleObject(WSValueObjectBL logika, WSValueObject obj) throws WSBusinessException {
		LOG.debug("generateVCardFromSingleObject(logika={}, obj={})", logika, obj);

		String name = "";
		if (obj instanceof Adresar) {
			Adresar adresar =  (Adresar)obj;
			name = adresar.getNazev();
		} else if (obj instanceof Kontakt) {
			Kontakt kontakt = (Kontakt)obj;
			name = kontakt.getPrijmeni() + " " + kontakt.getJmeno();
		}

		String result = doGenerateVCard(logika, Collections.singleton(obj).iterator());
		byte[] resultBytes = result.getBytes(StandardCharsets.UTF_8);
		return new FileResult(name + DataType.vcard.getSuffix(), DataType.vcard.getContentType(), resultBytes);
	}

	/**
	 * Multi-object variant of the vCard export; the file is named after the evidence path instead
	 * of a record.
	 */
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

	/**
	 * Returns the exporter's stream directly; list and detail rendering wrap it in an
	 * XmlContentWrapper.
	 */
	protected InputStream generateRSS(WSValueObjectBL logika, Iterator<? extends WSValueObject> data, XmlExportUrlResolver urlResolver, Locale locale) throws WSBusinessException {
		RSSExporter exporter = new RSSExporter(logika, urlResolver, locale);
		return exporter.setValues(data, true);
	}

	/**
	 * Works only for BLs that ExporterFactory has an EDI exporter for, and that BL must then be a
	 * DokladBLImpl because of the cast. The export is buffered completely in memory and the file
	 * name comes from the exporter. Without an exporter a localized WSBusinessException is thrown.
	 */
	protected FileResult generateEDI(WSValueObjectBL logika, Iterator<? extends WSValueObject> data) throws WSBusinessException, EDIException, IOException {
		EDIExporter exporter  = ExporterFactory.createEDIExporter(logika);
		if (exporter != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			exporter.export(out, data, (DokladBLImpl) logika);
			byte[] resultBytes = out.toByteArray();
			return new FileResult(exporter.getFileName(), DataType.edi.getContentType(), resultBytes);
		} else {
			throw new WSBusinessException(logika.getMessage("ediNotSuportedInEvid", "Formát EDI není v této evidenci podporován."));
		}
	}

	/**
	 * Wraps the single VO in an iterator and renders the PDF without list parameters, limit or
	 * offset.
	 */
	protected FileResult generatePdfForSingleVo(final WSValueObjectBL voBL, final WSValueObject vo, final RequestArgs requestArgs, final ParametersHolder parameters, final DataType dataType) throws WSBusinessException {
		ReportParameters reportParameters = parameters.getParameter(ReportParameters.class);
		return generatePdf(voBL, Collections.singletonList(vo).iterator(), requestArgs.getRequestContext(), reportParameters, null, null, null);
	}

	/**
	 * isXlsx is true only for DataType.xlsx; every other value, including xls, produces the xls
	 * variant in generateXls.
	 */
	protected FileResult generateXlsForSingleVo(final WSValueObjectBL voBL, final WSValueObject vo, final RequestArgs requestArgs, final ParametersHolder parameters, final DataType dataType) throws WSBusinessException {
		ReportParameters reportParameters = parameters.getParameter(ReportParameters.class);
		boolean isXlsx = dataType == DataType.xlsx;
		return generateXls(voBL, Collections.singletonList(vo).iterator(), requestArgs.getRequestContext(), reportParameters, null, null, null, isXlsx);
	}

	/**
	 * doGeneratePdf renders the report and getFileResult packs it as a file with the pdf type.
	 */
	protected FileResult generatePdf(WSValueObjectBL logika, Iterator<? extends WSValueObject> data, RequestContext requestContext, ReportParameters reportParameters, ListParameters listParameters, Long limit, Long offset) throws WSBusinessException {
		DocumentReport report = doGeneratePdf(logika, data, requestContext, reportParameters, listParameters, limit, offset);
		return getFileResult(report, DataType.pdf);
	}

	/**
	 * The same isXlsx flag selects both the report format and the data type of the resulting file.
	 */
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

		// The report's ordering replaces the BL order only for this read, and the finally block
		// restores the previous order even when reading throws.
		try {
			if (ordering != null) {
				Set<IOrder> orderSet = new WSReportHelper().prepareOrderingByReportDescriptor(reportBL, logika, reportDescriptor);
				if (orderSet != null && !orderSet.isEmpty()) {
					// oldOrder stays null when the descriptor yields no ordering, so the finally
					// block then leaves the BL order untouched.
					oldOrder = logika.getOrder();
					logika.setOrder(orderSet.toArray(new IOrder[0]));
				}
			}

			// The incoming data and list arguments are replaced by a fresh read with pdf as the
			// data type, which in readData means no paging eviction.
			data = readData(logika, listParameters, limit, offset, DataType.pdf);
			list = WSUtils.iteratorToList(data);
		} finally {
			if (oldOrder != null) {
				logika.setOrder(oldOrder);
			}
		}

		return list;
	}

    /**
     * Returns 'dokument' when no report BL can be created. When a descriptor with a report code
     * exists, the BL's report adapter is set up with that descriptor and the BL bundle and
     * supplies the title. Otherwise the form title is used.
     */
    protected String getReportTitle(WSValueObjectBL voBl, WSValueObject vo,
                                    RequestContext requestContext) throws WSBusinessException {
        LOG.debug("getReportTitle(voBl={}, vo={}, requestContext={})", voBl, vo, requestContext);
        List<WSValueObject> list = Collections.singletonList(vo);
        String title = "dokument";
        WSReportImpl reportBl;
        try {
            reportBl = createReportBl(list, voBl, requestContext);
        } catch (WSBusinessException ex) {
            return title;
        }

        WSReportDescriptor reportDescriptor = createReportDescriptor(list, reportBl, voBl,
                new ReportParameters());

        // The adapter is configured before it is asked, because getReportTitle reads the
        // descriptor and bundle set on it.
        if (reportDescriptor != null && reportDescriptor.getReportCode() != null) {
            WSReportAdapterImpl adapter = (WSReportAdapterImpl) voBl.getReportAdapter();
            adapter.setReportDescriptor(reportDescriptor);
            adapter.setBundle(voBl.getBundle());
            title = adapter.getReportTitle();
        } else if (voBl != null) {
            title = voBl.getFormInfo().getTitle();
        }
        return title;
    }

    /**
     * Exports only the first object of the iterator, and only when it is a DoklFak and the BL is a
     * DoklFakBLImpl. Every other case, including an empty iterator, returns null. The certificate
     * helper may be null, and the file language comes from getJazykSouboru.
     */
    protected FileResult generateIsdoc(WSValueObjectBL voBL, Iterator<? extends WSValueObject> data,
                                       RequestContext requestContext, ParametersHolder parameters, boolean isdocx) throws WSBusinessException {
        LOG.debug("generateIsdoc(voBL={}, data, requestContext={}, parameters={}, isdocx={})",
                voBL, requestContext, parameters, isdocx);
        if (data.hasNext()) {
            WSValueObject vo = data.next();
            if (vo instanceof DoklFak && voBL instanceof DoklFakBLImpl) {
                DoklFak dokl = (DoklFak) vo;
                CertificateHelper certHelp = getCertificateHelper(requestContext, voBL);

                IsDocHelper isDocHelper = new IsDocHelper((DoklFakBLImpl) voBL);
                return isDocHelper.generateIsdoc(
                        dokl,
                        voBL,
                        certHelp,
                        isdocx,
                        getJazykSouboru(requestContext, parameters)
                );
            }
        }

        return null;
    }

    /**
     * The report language from ReportParameters wins, and the user's language code is the
     * fallback. ReportParameters must be present in the holder, since it is dereferenced directly.
     */
    private static String getJazykSouboru(RequestContext requestContext, ParametersHolder parameters) {
        String reportLang = parameters.getParameter(ReportParameters.class).getReportLang();
        return reportLang != null ? reportLang : requestContext.getUserContext().getLangCode();
    }

    /**
     * Public entry to the same anonymous writer as the private overload, using this evidence's BL
     * and a fresh default XmlParameters.
     */
    public ImportResultWriter createResultWriter(boolean success, List<ImportResult> results,
                                                 DataWriter writer, boolean dryRun, ImportStats stats,
                                                 RequestArgs requestArgs) throws WSBusinessException {
        return this.createResultWriter(getVoBL(requestArgs.getRequestContext()),
                success, results, writer, dryRun, new XmlParameters(), stats, requestArgs);
    }

    /**
     * Converts import results to output written to the DataWriter.
     */
    protected void convertToResult(WSValueObjectBL logika, boolean success,
                                   List<ImportResult> results, DataWriter writer,
                                   boolean dryRun, XmlParameters xmlParameters,
                                   ImportStats stats, RequestArgs requestArgs) throws WSBusinessException, XMLStreamException, IOException {
        // A null xmlParameters counts as onlyIssues false, so the full result is written.
        this.createResultWriter(logika, success, results, writer, dryRun, xmlParameters, stats, requestArgs)
                .convertToResult(success, results, writer, dryRun, stats,
                        xmlParameters != null && xmlParameters.isOnlyIssues());
    }

    /**
     * Returns an ImportResultWriter whose generateXml renders one imported object as a detail in
     * InfoMode.dry_run. The results, flags and xmlParameters are captured from this call. On
     * non-dry runs the writer sets noTmpIds on the captured XmlParameters object, so that object
     * is changed for anyone else who holds it.
     */
    private ImportResultWriter createResultWriter(WSValueObjectBL logika, boolean success,
                                                  List<ImportResult> results, DataWriter writer,
                                                  boolean dryRun, XmlParameters xmlParameters,
                                                  ImportStats stats, RequestArgs requestArgs) throws WSBusinessException {
        return new ImportResultWriter() {
            public void generateXml(DataWriter writer, int formId, Object valueobject,
                                    String outputParameters, List<Action> actions) throws WSBusinessException {
                // The form id comes from the individual result, so objects of other forms in one
                // import are rendered by their own BL.
                WSValueObjectBL voBL = logika.getVoBL(formId);

                List<WSValueObject> attachments = null;

                // In a dry run every Priloha among the results has its data cleared and is
                // attached to the output, so previews carry no file content; the clearing changes
                // the result objects themselves.
                if (dryRun) {
                    // vraceni nahledu priloh
                    attachments = new ArrayList<>();
                    for (ImportResult importResult : results) {
                        if (importResult.getContent() instanceof Priloha) {
                            Priloha attachment = (Priloha) importResult.getContent();
                            attachment.setData(null);
                            attachments.add(attachment);
                        }
                    }

                    // The view form id belongs to this helper's evidence type. Only a positive id
                    // together with the ConvertBLToViewBLInDryRun annotation on the BL class
                    // switches to rendering the converted view VO through that view's BL.
                    int formViewId = EvidenceTypeMapping.getViewFormIdForEvidenceType(evidenceType);
                    if (formViewId > 0 &&
                            voBL.getClass().isAnnotationPresent(ConvertBLToViewBLInDryRun.class)) {
                        valueobject = voBL.convertToViewVo((WSValueObject) valueobject);
                        voBL = voBL.getVoBL(formViewId);
                    }
                } else {
                    // pri uspesnem importu z GUI se docasna ID nevypisuji
                    xmlParameters.setNoTmpIds(success && xmlParameters.getAsGui());
                }

                // Empty output parameters give ImportResultParameters.EMPTY, so no detail
                // selection, relations or includes are applied.
                ImportResultParameters params = parseResultParameters(outputParameters);

                DetailParameters dp = params.getDetailParameters();
                String dryRunContentPath = "talretro/result/content/";

                // The writer's include matcher is rebuilt from the result's includes together with
                // the two path prefixes given here.
                writer.updateIncludePathMatcher(params.getIncludes(), "talretro/",
                        dryRunContentPath);
                //relations se kontroluji v getRelationHandler()
                RelationHandler relationHandler = getRelationHandler(voBL, dp, requestArgs);

                //only one value
                Iterator<WSValueObject> data = Collections.<WSValueObject>singleton((WSValueObject) valueobject).iterator();
                // Written as a detail, without addon info and without a row count, together with
                // the attachments collected above and the supplied actions.
                EvidenceHelper.this.generateXml(writer, voBL, data, dp.getInfo(),
                        dp.getCustomDetail(), null, ListParameters.InfoMode.dry_run,
                        null, xmlParameters, true, relationHandler, null, attachments, actions);
            }
        };
    }

    /**
     * Parses output parameters of an import result (detail, relations, includes).
     *
     * @param outputParameters URL-encoded parameters, e.g. includes=contact&detail=id
     * @return parsed parameters
     */
    ImportResultParameters parseResultParameters(String outputParameters) throws WSBusinessException {
        if (StringUtils.isEmpty(outputParameters)) {
            return ImportResultParameters.EMPTY;
        }
        // A later value of the same name replaces an earlier one, e.g. 'detail=id&detail=full'
        // leaves detail=full.
        Map<String, String> params = new HashMap<>();
        for (NameValuePair param : URLEncodedUtils.parse(outputParameters, StandardCharsets.UTF_8)) {
            params.put(param.getName(), param.getValue());
        }

        String detail = params.get("detail");
        String relations = params.get("relations");
        // A key missing from the parameters becomes null here and is passed to ActionTool as such.
        DetailParameters detailParams = ActionTool.createDetailParameters(detail, relations,
                false, false, null);

        Collection<String> includes = ActionTool.updateIncludes(params.get("includes"));
        return new ImportResultParameters(detailParams, includes);
    }

    /**
     * No requested relations means no handler, and generateXml passes that null to the exporter
     * factory. Otherwise the evidence for the BL is looked up, and a BL without an evidence is
     * reported with IllegalStateException naming the BL and its form id.
     */
    protected RelationHandler getRelationHandler(WSValueObjectBL voBL, DetailParameters dp, RequestArgs requestArgs) {
        if (dp.getRelations() == null) {
            return null;
        }
        Evidence parentEvidence = companyContext.getEvidenceForBL(voBL);
        if (parentEvidence == null) {
            throw new IllegalStateException(String.format("Pro BL %s (formId=%d) neexistuje evidence!",
                    voBL, voBL.getFormInfo().getId()));
        }
        return new RelationHandlerImpl(parentEvidence, requestArgs, dp.getRelations(),
                dp.getAddonInfo());
    }

    /**
     * Renders import results as JSON or XML, depending on resultType, and wraps them with the VO
     * id, or -1 without a VO. Any exception during rendering, including writer errors, becomes a
     * WSBusinessException. dryRun is always false on this path.
     */
    protected ImportResultWrapper createResult(final WSValueObjectBL logika,
                                               WSValueObject vo,
                                               final boolean success,
                                               final List<ImportResult> results,
                                               final ImportStats stats,
                                               final RequestArgs requestArgs,
                                               final MediaType resultType) throws WSBusinessException {
        LOG.debug("createResult(logika={}, vo={}, success={}, results={}, stats={}, requestArgs={}, resultType={})",
                logika, vo, success, results, stats, requestArgs, resultType);
        try {
            final XmlExportUrlResolver urlResolver = new DefaultXmlUrlResolver(logika.getBaseService(),
                    requestArgs.getRequestContext(), requestArgs.getUrlSuffix());

            // Both buffers are created, but only the one that matches the chosen writer receives
            // content.
            final boolean json = ImportResultWriter.isJson(resultType);
            final StringWriter sw = new StringWriter();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();

            final DataWriter writer = json ?
                    new JSONDataWriter(sw, urlResolver, new IncludePathMatcherImpl(null)) :
                    new XMLDataWriter(WSToXml.createXMLStreamWriter(out),
                            urlResolver, new IncludePathMatcherImpl(null));

            // Default XmlParameters: onlyIssues is false, so convertToResult writes the full result.
            convertToResult(logika, success, results, writer, false, new XmlParameters(), stats, requestArgs);

            // The writer is closed before the buffer is read so that the document is complete.
            writer.close();

            // -1 stands for no value object, e.g. when the import created nothing addressable.
            int id = vo != null ? vo.getId() : -1;

            return new ImportResultWrapper(id, false,
                    success, json ? sw.toString() : out.toString(StandardCharsets.UTF_8.name()),
                    json ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
        } catch (Exception e) {
            throw new WSBusinessException(e);
        }
    }

    /**
     * A null extId gives null without touching the BL, and an identifier that matches nothing
     * gives null as well. Matching follows the import lookup rules of FindObjectLikeImport and
     * prefers valid records over invalid ones.
     */
    @Override
    public Integer getIdForExtId(RequestArgs requestArgs, String extId)
            throws WSBusinessException {
        if (extId == null) {
            return null;
        }
        final WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());

        WSValueObject o = findPlatnyPrednostne(logika, extId);

        if (o == null) {
            return null;
        }

        return o.getId();
    }

    /**
     * The first search runs with the BL's current validity filter. Only a WSCiselnikBL whose
     * filter is enabled gets a second search with the filter switched off. The finally block turns
     * it back on, which restores the original state because this branch runs only when it was on.
     */
    private WSValueObject findPlatnyPrednostne(WSValueObjectBL logika, String extId) throws WSBusinessException {
        // nejprve hledame s filtrem platnosti, tedy jen mezi platnymi objekty
        WSValueObject o = new FindObjectLikeImport(logika)
                .forString(extId);

        if (o == null && logika instanceof WSCiselnikBL) {
            // nenalezeno: hledame i mezi neplatnymi s docasne vypnutym filtrem
            WSCiselnikBL cisBL = (WSCiselnikBL) logika;
            // A BL with the validity filter already disabled has searched all records in the first
            // pass, so no retry is needed.
            if (cisBL.isFiltrPlatnostiEnabled()) {
                try {
                    cisBL.setFiltrPlatnostiEnabled(false);
                    o = new FindObjectLikeImport(logika)
                            .forceGivenBL()
                            .forString(extId);
                } finally {
                    cisBL.setFiltrPlatnostiEnabled(true);
                }
            }
        }

        return o;
    }

    /**
     * Reads the settings valid for today and, per module, prefers the EDI document type and falls
     * back to the general trade type when it is null. The branches are Fap, Obp and Skl; any other
     * module throws UnsupportedOperationException. The BL's project must be an UctoProject.
     */
    protected TypDokl getTypDoklForEDI(DokladBLImpl dokladBL)
            throws WSDaoLocalizedException {
        final Nastaveni nastaveni = ((UctoProject) dokladBL.getProject()).getNastaveni(WSCalendarUtil.getActualCalendar());

        TypDokl typDokl;
        final Modul modul = dokladBL.getModul();
        if (modul.isFap()) {
            typDokl = WSUtils.defaultIfNull(nastaveni.getTdFapEdi(), nastaveni.getTdObchodFap());
        } else if (modul.isObp()) {
            typDokl = WSUtils.defaultIfNull(nastaveni.getTdObchodObpEdi(), nastaveni.getTdObchodObp());
        } else if (modul.isSkl()) {
            typDokl = WSUtils.defaultIfNull(nastaveni.getTdSklEdi(), nastaveni.getTdObchodSklPri());
        } else {
            throw new UnsupportedOperationException("This feature is not supported for module: " + modul);
        }
        return typDokl;
    }

    /**
     * Converts the EDI stream to XML using the importer's own BL and the type from
     * getTypDoklForEDI, then runs the common XML import with this importer. The converted stream
     * is closed and the importer disposed in finally, on success and on failure.
     */
    protected ImportResultWrapper importEDI(RequestArgs requestArgs, WSValueObjectBL logika, DataType resultDataType,
                                            boolean dryRun, boolean failOnWarning, WSValueObject vo, InputStream is,
                                            XmlParameters xmlParameters) throws WSBusinessException, EDIException,
            IOException {
        LOG.debug("importEDI(requestArgs={}, logika={}, resultDataType={}, dryRun={}, failOnWarning={}, vo={}, is, xmlParameters={})",
                requestArgs, logika, resultDataType, dryRun, failOnWarning, vo, xmlParameters);
        final XmlImporter<WSValueObject> xmlImporter = ImporterFactory
                .createXmlImporter((WSValueObjectBLImpl) logika);
        InputStream xml = null;
        try {
            final WSValueObjectBL logikaImporteru = xmlImporter.getVoBL();
            final EDIImporter ediImporter = ImporterFactory
                    .createEDIImporter(logikaImporteru);
            if (ediImporter == null) {
                throw new UnsupportedOperationException("Not implemented yet. Do you want implement it?");
            }
            final TypDokl typDokl = getTypDoklForEDI((DokladBLImpl) logikaImporteru);

            xml = ediImporter.toXML(is, typDokl);
            // The caller's result type is replaced by xml, so EDI imports always answer in XML.
            resultDataType = DataType.xml;
            return importXml(requestArgs, logika, xmlImporter, resultDataType, dryRun, failOnWarning, vo, xml,
                    xmlParameters);
        } finally {
            if (xml != null) {
                xml.close();
            }
            // This method created the importer, so it also disposes it; the inner importXml
            // overload does not.
            xmlImporter.dispose();
        }
    }

    /**
     * Reads the IMPORT_ISDOC_AS_FAV boolean from the project's parameter provider; importIsdoc
     * throws PaymentRequiredException for FAKTURA_OUT when it is off.
     */
    private boolean isImportAsFavEnabled(DoklFakBLImpl bl) {
        ParamProvider pp = bl.getUctoProject().getParamProvider();

        return pp.getBooleanValue(ParamConstants.Parameter.IMPORT_ISDOC_AS_FAV);
    }

    /**
     * Resolves query parameter paramName to an object. 'typDokl' is looked up through the
     * document-type BL, and any other name through the TypUcOp BL chosen by module key and
     * movement type. Returns null without UriInfo, for a missing or empty value, or when nothing
     * matches.
     */
    WSValueObject readObjectByParameter(DoklFakBLImpl doklFakBL, String paramName, UriInfo uriInfo)
            throws WSBusinessException {
        if (uriInfo == null) {
            return null;
        }

        final String identifier = uriInfo.getQueryParameters().getFirst(paramName);

        if (identifier == null || "".equals(identifier)) {
            return null;
        }

        final String typPohybu;
        if (doklFakBL.getModul().isVydejSupported()) {
            // modul podporujici vydej pouziva typ pohybu vydej
            typPohybu = "typPohybu.vydej";
        } else {
            typPohybu = "typPohybu.prijem";
        }

        // Modules that support vydej look up with 'typPohybu.vydej', all others with
        // 'typPohybu.prijem'.
        WSValueObjectBL bl = "typDokl".equals(paramName) ? doklFakBL.getTypDoklBL() :
                doklFakBL.getVoBL(TypUcOpBLImpl.getTypUcOpFormId(doklFakBL.getModulKey(), typPohybu));
        return new FindObjectLikeImport(bl).forString(identifier);
    }

    /**
     * @param item    - nazev parametru
     * @param errMsg  - neformatovana chybova hlaska (muze obsahovat format %s)
     * @param uriInfo - dotaz, z nehoz se bere zadana hodnota parametru
     * @return Standardizovany zapis chybne hodnoty.
     */
    protected ImportResultWrapper failAndAddParamError(String item, String errMsg, UriInfo uriInfo, MediaType resultType)
            throws WSBusinessException {
        ImportResult res = new ImportResult();
        final String userInput;
        // The echoed input is the first query value for item, or an empty string when it is absent
        // or there is no UriInfo.
        if (uriInfo != null) {
            userInput = WSUtils.<String>defaultIfNull(uriInfo.getQueryParameters().getFirst(item), "");
        } else {
            userInput = "";
        }
        // errMsg is used as a format whose %s receives the item name, e.g. 'Invalid %s.' with item
        // 'typDokl' gives 'Invalid typDokl.'.
        res.getErrors().add(new ImportResultMessage(
                // zadani
                item,
                // vstup od uzivatele
                userInput,
                // chyba
                String.format(errMsg, item),
                0, null));

        List<ImportResult> results = Collections.singletonList(res);

        try {
            // Reported as one failed record with id -1 in the requested media type, so the client
            // gets a normal import result body rather than an error status from an exception.
            String xmlOrJson = ImportResultWriter.createJsonOrXmlResult(false, results, ImportStats.singleFailed(), resultType);
            return new ImportResultWrapper(-1, false, false,
                    xmlOrJson, resultType);
        } catch (IOException | XMLStreamException e) {
            throw new WSBusinessException(e);
        }
    }

    protected ImportResultWrapper importIsdoc(WSValueObjectBL logika, final InputStream is, final UriInfo uriInfo,
                                              final DataType dataType, MediaType resultType) throws WSBusinessException {
        // Computed before the evidence check; only FAKTURA_OUT imports are gated by the
        // IMPORT_ISDOC_AS_FAV parameter later.
        boolean importFavEvidence = getEvidenceType() == EvidenceType.FAKTURA_OUT;

        // ISDOC import is limited to the FAKTURA_OUT and FAKTURA_IN evidences; any other evidence
        // throws UnsupportedOperationException.
        if (!EnumSet.of(EvidenceType.FAKTURA_OUT, EvidenceType.FAKTURA_IN).contains(getEvidenceType())) {
            throw new UnsupportedOperationException(
                    String.format("Import ISDOC funguje pouze v evidencich %s a %s",
                            EvidenceType.FAKTURA_IN, EvidenceType.FAKTURA_OUT));
        }

        // uriInfo must not be null here. An absent ucetniObdobi makes chooseUcetniObdobi pick the
        // one nearest to the current date.
        String ucetniObdobiKod = uriInfo.getQueryParameters().getFirst("ucetniObdobi");

        DoklFakBLImpl doklFakBL = (DoklFakBLImpl) logika;

        // The import runs with a BL of the chosen UcetniObdobi, which may come from a separate,
        // temporary service (see runActionInUcetniObdobi).
        return runActionInUcetniObdobi(ucetniObdobiKod, doklFakBL,
                bl -> importIsdoc(importFavEvidence, (DoklFakBLImpl) bl, uriInfo, resultType, is,
                        dataType));
    }

    /**
     * Importuje isdoc.
     *
     * @param importFavEvidence import do evidence vydanych faktur
     * @param doklFakBL instance BL v pozadovanem ucetnim obdobi.
     */
    private ImportResultWrapper importIsdoc(boolean importFavEvidence, DoklFakBLImpl doklFakBL, UriInfo uriInfo,
                                            MediaType resultType, final InputStream is, final DataType dataType) throws WSBusinessException {
        // The paid-feature check runs first, before any query parameter is read or any lookup
        // made.
        if (importFavEvidence && !isImportAsFavEnabled(doklFakBL)) {
            throw new PaymentRequiredException();
        }

        TypDokl typDokl = null;
        TypUcOp typUcOp = null;

        String odpocetZalohString = uriInfo.getQueryParameters().getFirst("odpocetZaloh");
        boolean odpocitatZalohy = BooleanUtils.isNotFalse(BooleanUtils.toBooleanObject(odpocetZalohString)); // nezadano, neplatna hodnota nebo true

        String checkDuplicateString = uriInfo.getQueryParameters().getFirst("checkDuplicate");
        // Unlike odpocetZaloh, which is on unless explicitly false, checkDuplicate is on only for
        // an empty value ('?checkDuplicate=') or a value BooleanUtils reads as true, such as
        // 'true', 'yes' or 'on'; when absent it is off.
        boolean checkDuplicate = "".equals(checkDuplicateString) || BooleanUtils.isTrue(BooleanUtils.toBooleanObject(checkDuplicateString));

        try {
            // Lookup failures are reported as a parameter error with an empty item name instead of
            // propagating.
            typDokl = (TypDokl) readObjectByParameter(doklFakBL, "typDokl", uriInfo);
            typUcOp = (TypUcOp) readObjectByParameter(doklFakBL, "typUcOp", uriInfo);
        } catch (WSBusinessException exc) {
            return failAndAddParamError("", exc.getMessage(), uriInfo, resultType);
        }
        // A typUcOp that was sent but did not resolve is rejected. get() returns the list of
        // values whenever the parameter appears, so an empty 'typUcOp=' is rejected too.
        if (typUcOp == null && uriInfo.getQueryParameters().get("typUcOp") != null) {
            return failAndAddParamError("typUcOp", "Neplatna hodnota nepovinneho " +
                    "parametru %s.", uriInfo, resultType);
        }

        // typDokl is mandatory: both a missing and an unresolved value end here.
        if (typDokl == null) {
            return failAndAddParamError("typDokl", "Neplatna nebo chybejici hodnota povinneho " +
                    "parametru %s.", uriInfo, resultType);
        }

        IsDocApiHelper helper = new IsDocApiHelper(doklFakBL, importFavEvidence);

        // validateTypDokl returns an error message, or null when the type suits this import.
        String error = helper.validateTypDokl(typDokl);

        if (error != null) {
            return failAndAddParamError("typDokl", error, uriInfo, resultType);
        }

        List<ImportResult> results = new ArrayList<>();

        final IsDocApiHelper.IsdocImportResult isdocResult;

        try {
            String fileName = uriInfo.getQueryParameters().getFirst("fileName");

            helper.readIsDoc(is, dataType, fileName);
            // readIsDoc must run first so that getTypDokladuK is known; the requested typDokl code
            // must equal the type stored in the ISDOC file.
            if (!helper.getTypDokladuK().equals(typDokl.getTypDoklK())) {
                return failAndAddParamError("typDokl", "Zadana hodnota %s se neshoduje s typem v ISDOC souboru.",
                        uriInfo, resultType);
            }

            isdocResult = helper.importIsdoc(typDokl, typUcOp, odpocitatZalohy, checkDuplicate);
            if (isdocResult.isSuccess()) {
                ImportResult importResult = isdocResult.getImportResult();
                // The reference is the request path plus the new id, e.g. path 'a/b' and id 7 give
                // '/a/b/7'.
                importResult.setRef("/" + uriInfo.getPath() + "/" + importResult.getId());
            }

            // The result is added on failure too, so its messages reach the client.
            results.add(isdocResult.getImportResult());
        } catch (WSXMLUncorrectException | IOException e) {
            throw new WSBusinessException(e);
        }

        boolean success = isdocResult.isSuccess();
        ImportStats stats;
        // Exactly one record is counted: created on success, failed otherwise.
        if (success) {
            stats = ImportStats.singleCreated();
        } else {
            stats = ImportStats.singleFailed();
        }

        try {
            String xmlOrJson = ImportResultWriter.createJsonOrXmlResult(success, results, stats, resultType);
            return new ImportResultWrapper(isdocResult.getId(), false, success, xmlOrJson, resultType);
        } catch (IOException | XMLStreamException e) {
            throw new WSBusinessException(e);
        }
    }

    /** Provadi import XML dat. */
    protected ImportResultWrapper importXml(RequestArgs requestArgs, final WSValueObjectBL logika, DataType resultDataType,
        boolean dryRun, boolean failOnWarning, WSValueObject vo,
        final InputStream is, XmlParameters xmlParameters) throws WSBusinessException {
        LOG.debug("importXml(requestArgs={}, logika={}, resultDataType={}, dryRun={}, failOnWarning={}, vo={}, is, xmlParameters={})", requestArgs, logika, resultDataType, dryRun, failOnWarning, vo, xmlParameters);
        // This overload owns the importer: it is created here and disposed in finally, whatever
        // the inner import does.
        final XmlImporter<WSValueObject> xmlImporter = ImporterFactory.createXmlImporter((WSValueObjectBLImpl) logika, false, true);
        try {
            return importXml(requestArgs, logika, xmlImporter, resultDataType, dryRun, failOnWarning, vo, is, xmlParameters);
        } finally {
            xmlImporter.dispose();
        }
    }

    /** Provadi import XML dat. */
    protected ImportResultWrapper importXml(final RequestArgs requestArgs, final WSValueObjectBL logika, final XmlImporter xmlImporter, DataType resultDataType,
                                            final boolean dryRun,
        final boolean failOnWarning, WSValueObject vo,
        final InputStream is,
        XmlParameters xmlParameters) throws WSBusinessException {
        LOG.debug("importXml(requestArgs={}, xmlImporter={}, resultDataType={}, dryRun={}, failOnWarning={}, vo={}, is, xmlParameters={})", requestArgs, xmlImporter, resultDataType, dryRun, failOnWarning, vo, xmlParameters);
        // The importer is configured from the request before the batch runs: dry run, stitky as
        // ids, GUI mode and the XML arguments.
        final WSValueObjectBL logikaImporteru = xmlImporter.getVoBL();
        xmlImporter.setDryRunImport(dryRun);
        xmlImporter.setStitkyAsIds(xmlParameters.getStitkyAsIds());
        xmlImporter.setImportAsGui(xmlParameters.getAsGui());
        xmlImporter.setXmlArgs(xmlParameters.getXmlArgs());

        XmlExportUrlResolver urlResolver = new DefaultXmlUrlResolver(logikaImporteru.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix());
        // A dry run is rolled back only after its result is written: the rollback clears the
        // session, and the content of the result could no longer be loaded.
        final Transaction zkusebniImport = dryRun ? logikaImporteru.getSessionManager().getSession().beginTransaction() : null;
        try {
            // BatchImportHelper drives the import and collects per-record results, success, the
            // internal-error flag and the first id. The watcher receives the original BL, while
            // the writers below use the importer's BL.
            final BatchImportHelper batchImport = new BatchImportHelper(xmlImporter, failOnWarning, urlResolver, xmlParameters.isCodeInResponse());
            batchImport.setWatcher(new KeepUctoProjectInSync(logika));
            // vo is the record addressed by an id in the URL, or null for an import without one.
            batchImport.go(vo, is);

            boolean success = batchImport.isWasSuccess();
            boolean internalError = batchImport.isWasInternalError();
            final Integer firstId = batchImport.getFirstId();

            final List<ImportResult> results = batchImport.getResults();
            // csv, xls, xlsx and dbf fall through to xml, so all of them answer with the same XML
            // result document; only json and object differ.
            switch (resultDataType) {
                case csv:
                case xls:
                case xlsx:
                case dbf:
                case xml: {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    final XMLStreamWriter file = WSToXml.createXMLStreamWriter(out);
                    DataWriter writer = new XMLDataWriter(file, new DefaultXmlUrlResolver(logikaImporteru.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()), new IncludePathMatcherImpl(null));
                    convertToResult(logikaImporteru, success, results, writer, dryRun, xmlParameters, batchImport.getImportStats(), requestArgs);
                    writer.close();
                    // Besides the rendered text, the wrapper keeps firstId, the internal-error
                    // flag and the raw results for the caller.
                    return new ImportResultWrapper(firstId, internalError, success, out.toString(StandardCharsets.UTF_8.name()), MediaType.APPLICATION_XML_TYPE, results);
                }
                case json: {
                    final StringWriter sw = new StringWriter();
                    DataWriter writer = new JSONDataWriter(sw, new DefaultXmlUrlResolver(logikaImporteru.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()), new IncludePathMatcherImpl(null));
                    convertToResult(logikaImporteru, success, results, writer, dryRun, xmlParameters, batchImport.getImportStats(), requestArgs);
                    writer.close();
                    return new ImportResultWrapper(firstId, internalError, success, sw.toString(), MediaType.APPLICATION_JSON_TYPE, results);
                }
                case object:
                    // object returns the results unrendered; this constructor takes no
                    // internal-error flag.
                    return new ImportResultWrapper(firstId, success, results, JerseyConfig.TYPE_JOBJ_TYPE);
                default:
                    throw new UnsupportedOperationException("Don't know how to serialize " + resultDataType);
            }
        } catch (final XMLStreamException | IOException e) {
            throw new WSBusinessException(e);
        } finally {
            // A transaction exists only for a dry run; it is rolled back after rendering,
            // including when rendering failed or an unsupported type was requested.
            if (zkusebniImport != null) {
                zkusebniImport.rollback();
            }
        }
    }

    /** Vrati InputStream, kdyz biznisove pozadavky jsou, aby s nim bylo prolozeno XSLT. */
    public InputStream handleXSLT(final boolean isInput, ParametersHolder parameters, final InputStream xml, WSValueObjectBL voBL) throws IOException, WSBusinessException {
        LOG.debug("handleXSLT(isInput={}, parameters={}, xml, voBL={})", isInput, parameters, voBL);
        // XmlParameters must be present in the holder. Null XML arguments become an empty map so
        // that both conversions always receive a map.
        final XmlParameters xmlParameters = parameters.getParameter(XmlParameters.class);
        Map<String, String> args = xmlParameters.getXmlArgs();
        if (args == null) {
            args = Collections.emptyMap();
        }
        // Without a format the input stream is returned as is and stays open. With a format the
        // input is closed after conversion and the converted stream is returned instead.
        String format = xmlParameters.getFormat();
        if (format != null) {
            Xslt transformace = null;
            try {
                 // A stored transformation from the BL of form 30058 whose identifier matches the
                 // format takes precedence; a lookup error leaves transformace null, which selects
                 // the built-in conversion.
                 transformace = (Xslt) new FindObjectLikeImport(voBL.getVoBL(30058)).forString(format);
            } catch (WSBusinessException ex) {
                // uzivatelska transformace nenalezena, pouzije se vestavena
            }
            final InputStream result;
            if (transformace != null) {
                try {
                    result = XSLTool.convertWithUserXslt(xml, isInput, transformace.getTransformace(), evidenceType, args);
                } catch (XsltExtensionDeniedException ex) {
                    // A denied XSLT extension is turned into a localized user error instead of
                    // being passed on.
                    throw odmitnuteXslt(ex, voBL);
                }
            } else {
                // specifyFormat may rename the format and, for camt_053, check the input's
                // namespace before the built-in conversion runs.
                format = specifyFormat(xml, format, voBL);
                result = XSLTool.convert(xml, isInput, format, evidenceType, args);
            }
            // The input is closed here only after the conversion has produced its result stream.
            xml.close();
            return result;
        } else {
            return xml;
        }
    }

    /**
     * The original exception is kept as suppressed, so its stack trace travels with the localized
     * message built from its key, fallback text and parameters.
     */
    private WSUserErrorException odmitnuteXslt(XsltExtensionDeniedException odmitnuti, WSValueObjectBL voBL) {
        WSUserErrorException chyba = new WSUserErrorException(voBL.getMessage(odmitnuti.getKlic(), odmitnuti.getFallback(), odmitnuti.getParametry()));
        chyba.addSuppressed(odmitnuti);
        return chyba;
    }

    /**
     * Maps 'camt_053_06' to 'camt_053'. For camt_053 it collects the namespaces declared in the
     * bundled transformation and, when the input is a ByteArrayInputStream, requires the root
     * element's namespace to be one of them, otherwise a localized error names that namespace.
     * Inputs of any other stream type skip the check, and other formats pass through unchanged.
     */
    private String specifyFormat(InputStream xml, String format, WSValueObjectBL voBL) throws WSBusinessException, IOException {
        if ("camt_053_06".equals(format)) {
            format = "camt_053";
        }
        if ("camt_053".equals(format)) {
            final Set<String> versions;
            String name = "/xslt/camt_053/banka-in.xslt";
            try (InputStream transform = XSLTool.class.getResourceAsStream(name) ) {
                // A missing bundled transformation fails with NullPointerException naming the
                // resource path.
                Objects.requireNonNull(transform, "Chybi transformace: " + name);
                String s = new String(WSStreamUtil.readWholeStream(transform), StandardCharsets.UTF_8);
                versions = extractNamespaces(s);
            }
            // Only a ByteArrayInputStream can be rewound with reset(), so only then is the input
            // inspected before conversion.
            if (xml instanceof ByteArrayInputStream) {
                // overi, ze namespace vstupu transformace podporuje; stream se pak vrati na zacatek
                try (XMLStreamReaderWrapperImpl reader = new XMLStreamReaderWrapperImpl(xml)) {
                    // findTagStart positions the reader on the first element, whose namespace URI
                    // is then compared.
                    reader.findTagStart();
                    String namespace = reader.getNamespaceURI();
                    if (!versions.contains(namespace)) {
                        String msg = voBL.getMessage("bankaVypisyFormatNepodporovan", "Nepodporovaný formát '%p'.", new Object[]{namespace});
                        throw new WSBusinessException(msg);
                    }
                } finally {
                    // reset() returns the stream to its start, or to its mark if one was set, so
                    // the conversion reads the whole input even when the check throws.
                    xml.reset();
                }
            }
        }
        return format;
    }

    /**
     * <p>Zjisti namespace v transformaci.</p>
     */
    public Set<String> extractNamespaces(String xml) {
        Set<String> namespaces = new HashSet<>();

        // kontrola na: xmlns:camt05<XXX>="urn:iso:std:iso:20022:tech:xsd:camt.053.001.<XX>"
        Pattern pattern = Pattern.compile("xmlns:(camt\\d+)=\"([^\"]+)\"");
        Matcher matcher = pattern.matcher(xml);

        // Each match adds one URI; the set removes repeated declarations.
        while (matcher.find()) {
            String namespaceURI = matcher.group(2);

            namespaces.add(namespaceURI);
        }

        return namespaces;
    }

    /**
     * Subclasses return false to make getInstanceObjectId reject any non-empty id parameter with
     * the localized exception below.
     */
    protected boolean supportsIdsAndFilters() {
        return true;
    }

    protected UnsupportedOperationException idsAndFiltersUnsupported(RequestArgs requestArgs) {
        return new UnsupportedOperationException(
            getVoBL(requestArgs.getRequestContext()).getMessage("filterIdUnsupported", "Tato evidence nepodporuje identifikátory ani filtrování záznamů.")
        );
    }

    /**
     * Resolves the path parameter to a record id. A pure numeric id is returned as a String.
     * Otherwise an external id, or a list of ids, is resolved through getIdForExtId of the
     * evidence registered under this type and name. A GET request without noRedirect then gets a
     * permanent redirect to the numeric URL, while other requests get the Integer id. A parameter
     * matching neither pattern returns null, and an unresolved one throws NotFoundException.
     */
    public Object getInstanceObjectId(final String param, Request request, UriInfo uriInfo, boolean noRedirect, RequestArgs requestArgs) throws WSBusinessException {
        LOG.debug("getInstanceObjectId(param={}, request={}, uriInfo={}, noRedirect={}, requestArgs={})", param, request, uriInfo, noRedirect, requestArgs);
        if (!supportsIdsAndFilters() && WSStringUtils.isNotEmpty(param)) {
            throw idsAndFiltersUnsupported(requestArgs);
        }
        String id = null;
        Matcher m = EvidenceResource.ID_ONLY.matcher(param);
        if (m.matches()) {
            id = m.group(1);
            LOG.debug("Handling ID: '{}'", id);
            return id;
        }
        // Text matching neither ID_ONLY nor EXT_ID_OR_MORE_IDS is not treated as an id; the caller
        // receives null.
        m = EvidenceResource.EXT_ID_OR_MORE_IDS.matcher(param);
        if (!m.matches()) {
            return null;
        }
        LOG.debug("Handling ext ID: '{}'", param);
        // The evidence is fetched from the company context again, so an override of getIdForExtId
        // in the registered evidence is used.
        Evidence ev = this.companyContext.getEvidence(this.evidenceType, evidenceName);
        Integer iid = ev.getIdForExtId(requestArgs, param);
        // -1 is treated the same as not found.
        if (iid != null && iid != -1) {
            if ("GET".equals(request.getMethod()) && !noRedirect) {
                // The redirect base is '/c/' plus the URL-encoded company id and the URL-encoded
                // evidence path; buildRedirectUri receives the original parameter and the numeric
                // id.
                final URI uri = EvidenceResourceAccessor.buildRedirectUri(
                    uriInfo, "/c/" + AuthnHelper.urlEncode(getCompanyContext().getCompanyId()) + "/" + AuthnHelper.urlEncode(ApiHelper.getEvidencePath(getEvidenceType())) + "/",
                    param, String.valueOf(iid)
                );
                return new PermanentlyMoved(uri);
            }
            return iid;
        }
        throw new NotFoundException(uriInfo.getRequestUri());
    }

    @Override
    public Object getEmptyItem(RequestArgs requestArgs, final DataType dataType, ParametersHolder parameters) throws WSBusinessException {
        // A null id makes getValueObject create a new record with its defaults.
        return getItemInternal(requestArgs, null, false, dataType, parameters);
    }

    @Override
    public Object getItem(RequestArgs requestArgs, final Long id, DataType dataType, ParametersHolder parameters) throws WSBusinessException {
        return getItemInternal(requestArgs, id, false, dataType, parameters);
    }

    @Override
    public Object copyItem(RequestArgs requestArgs, final Long id, DataType dataType, ParametersHolder parameters) throws WSBusinessException {
        // copy true makes getValueObject clone the loaded record, subject to copyProhibited.
        return getItemInternal(requestArgs, id, true, dataType, parameters);
    }

    /**
     * Report rendering, meaning pdf or xls/xlsx with a report name, sets the project flag for the
     * whole load and conversion, and the flag is cleared in finally. getDao is called right after
     * the flag is set and before any data is read.
     */
    private Object getItemInternal(RequestArgs requestArgs, final Long id, boolean copy, final DataType dataType, ParametersHolder parameters) throws WSBusinessException {
        LOG.debug("getItemInternal(requestArgs={}, id={}, copy={}, dataType={}, parameters={})", requestArgs, id, copy, dataType, parameters);
        final WSValueObjectBL<WSValueObject> voBL = getVoBL(requestArgs.getRequestContext());
        final boolean isReportRendering = isReportRendering(dataType, parameters);
        final WSProject project = voBL.getProject();
        if (isReportRendering) {
            project.setReportRendering(true);
            voBL.getDao();
        }
        try {
            final WSValueObject vo = getValueObject(voBL, id, copy, parameters.getParameter(XmlParameters.class));
            // Null means either a non-positive id or no record for it; both are reported as not
            // found with the given id.
            if (vo == null) {
                throw new WSObjectNotFoundException(id, voBL.getVoClassName());
            }
            // In API v2 an unsaved Doklad that already has a kod gets its number put back through
            // the document BL before output.
            if (ApiHelper.isV2() && !vo.isPersistent() && vo instanceof Doklad && ((Doklad) vo).getKod() != null) {
                ((DokladBLImpl) (Object) voBL).putBackCisloDokladu((Doklad) vo);
            }
            try {
                return convertValueObject(requestArgs, voBL, vo, dataType, parameters);
            } catch (IOException | XMLStreamException ex) {
                // Stream and XML writer failures surface as the unchecked WSBusinessRTException.
                throw new WSBusinessRTException(ex.getMessage(), ex);
            }
        } finally {
            if (isReportRendering) {
                project.setReportRendering(false);
            }
        }
    }


    /** Prevede value objekt do pozadovaneho vystupu dataType. */
    protected Object convertValueObject(RequestArgs requestArgs, WSValueObjectBL voBL, WSValueObject vo, DataType dataType, ParametersHolder parameters) throws XMLStreamException, IOException, WSBusinessException {
        // peppol output is produced completely by PeppolHelper and skips the generic writers.
        if (dataType == DataType.peppol) {
            return PeppolHelper.exportDokladu(voBL, vo, evidenceType, evidenceName, getJazykSouboru(requestArgs.getRequestContext(), parameters));
        }
        // Requesting format 'peppol' for another data type still calls PeppolHelper.overLicenci
        // first.
        if ("peppol".equals(parameters.getParameter(XmlParameters.class).getFormat())) {
            PeppolHelper.overLicenci(voBL);
        }
        DetailParameters detailParameters = parameters.getParameter(DetailParameters.class);
        XmlParameters xmlParameters = parameters.getParameter(XmlParameters.class);
        ListParameters.Info info = detailParameters.getInfo();
        ListParameters.InfoMode mode = detailParameters.getMode();
        CustomDetail customFieldsSelection = detailParameters.getCustomDetail();
        Set<ListParameters.AddonInfo> addonInfo= detailParameters.getAddonInfo();
        Set<String> relations = detailParameters.getRelations();
        FormatParameters formatParameters = parameters.getParameter(FormatParameters.class);
        List<WSValueObject> data = Collections.singletonList(vo);
        switch (dataType) {
            case json: {
                final StringWriter sw = new StringWriter();
                DataWriter writer = new JSONDataWriter(sw, new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()), new IncludePathMatcherImpl(xmlParameters.getIncludes()));
                // The relation handler is built for this evidence with the requested relations and
                // addon info; the JSON text then goes through handleXSLT like the XML case.
                RelationHandler relationHandler = new RelationHandlerImpl(this, requestArgs, relations, addonInfo);
                generateXml(writer, voBL, data.iterator(), info, customFieldsSelection, addonInfo, mode, null, xmlParameters, true, relationHandler, dataType);
                writer.close();
                // The JSON string is encoded to UTF-8 bytes so that handleXSLT can work on it as a
                // stream.
                return new JavaScriptContentWrapper(handleXSLT(false, parameters, new ByteArrayInputStream(sw.toString().getBytes(StandardCharsets.UTF_8)), voBL));
            }
            case object:
                return vo;
            case xls:
            case xlsx:
                if (hasReportName(parameters)) {
                    return generateXlsForSingleVo(voBL, vo, requestArgs, parameters, dataType);
                }
                // bez nazvu sestavy pokracuje stejne jako xml
            case dbf:
            case xml: {
                // The XML is written to this buffer and read back as a stream through getData for
                // the output XSLT.
                final ByteArrayIfExceedFileOutputStream out = new ByteArrayIfExceedFileOutputStream();
                final XMLStreamWriter file = WSToXml.createXMLStreamWriter(out);
                DataWriter writer = new XMLDataWriter(file, new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()), new IncludePathMatcherImpl(xmlParameters.getIncludes()));
                RelationHandler relationHandler = new RelationHandlerImpl(this, requestArgs, relations, addonInfo);
                generateXml(writer, voBL, data.iterator(), info, customFieldsSelection, addonInfo, mode, null, xmlParameters, true, relationHandler, dataType);
                writer.close();
                InputStream vystup = handleXSLT(false, parameters, out.getData(), voBL);
                // For format 'peppol' the transformed output is additionally passed through
                // PeppolHelper.prelozOdmitnuti for this evidence type.
                if ("peppol".equals(xmlParameters.getFormat())) {
                    vystup = PeppolHelper.prelozOdmitnuti(vystup, evidenceType);
                }
                return new XmlContentWrapper(vystup);
            }
            case isdoc:
            case isdocx:
                final boolean isdocx = dataType == DataType.isdocx;
                // May return null when the record is not a DoklFak handled by a DoklFakBLImpl.
                return generateIsdoc(voBL, data.iterator(), requestArgs.getRequestContext(), parameters, isdocx);
            case pdf:
                return generatePdfForSingleVo(voBL, vo, requestArgs, parameters, dataType);

            case csv: {
                return generateCsv(requestArgs, dataType, voBL, xmlParameters, formatParameters, relations, addonInfo, data.iterator(), detailParameters, mode, true);
            }
            case edi:
                return generateEDI(voBL, data.iterator());
            case rss:
                // RSS links are resolved with an empty URL suffix, unlike the other writers, which
                // use the request's suffix.
                return new XmlContentWrapper(
                    generateRSS(voBL, data.iterator(), new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), ""),
                        new Locale(requestArgs.getRequestContext().getUserContext().getLangCode()))
                );
            case icalendar:
                // The locale is built from the user's language code alone, with no country.
                return generateICalendar(new Locale(requestArgs.getRequestContext().getUserContext().getLangCode()), voBL, data.iterator());
            case vcard:
                return generateVCardFromSingleObject(voBL, vo);
            default:
                throw new UnsupportedOperationException("Not implemented yet. Do you want implement it?");
        }
    }

    /**
     * A null id creates a new VO, denied when newProhibited is true, and fills the BL defaults
     * plus the defaults for the requested source when XmlParameters are given. A positive id loads
     * the record through getByPK and checks read privilege on it; copying additionally requires
     * copyProhibited false and clones the record. Zero or a negative id returns null.
     */
    protected WSValueObject getValueObject(WSValueObjectBL voBL, Long id, boolean copy, XmlParameters xmlParameters) throws WSAccessDeniedException, WSBusinessException {
        WSValueObject vo = null;
        if (id == null) {
            if (newProhibited()) {
                throw new WSAccessDeniedException();
            }
            vo = (WSValueObject) voBL.newVoInstance();
            voBL.initNewVoDefaults(vo);
            if (xmlParameters != null) {
                voBL.setVoSourceDefaults(vo, xmlParameters.getSource());
            }
        } else if (id > 0) {
            vo = getByPK(voBL, id);
            // The privilege check runs on the loaded record and before the copy checks, so an
            // unreadable record is never cloned.
            if(!voBL.getProject().hasReadPrivilege(formId, vo)) {
                throw new WSAccessDeniedException();
            }
            // The copy prohibition is checked even when the record was not found, so a prohibited
            // copy is denied before not-found is reported.
            if (copy) {
                if (copyProhibited()) {
                    throw new WSAccessDeniedException();
                }
                if (vo != null) {
                    vo = cloneVo(voBL, vo);
                }
            }
        }
        return vo;
    }

    /**
     * A PolDokl is first checked by its item BL, and a non-empty message aborts the copy with that
     * text. Forms 58102 and 58113 cannot be cloned at all.
     */
    protected WSValueObject cloneVo(WSValueObjectBL voBl, WSValueObject original) throws WSBusinessException {
        if (original instanceof PolDokl) {
            PolDokl polDokl = (PolDokl) original;
            String msg = ((PolDoklBLImpl) voBl).canCopyPol(polDokl);
            if (WSStringUtils.isNotEmpty(msg)) {
                throw new WSBusinessException(msg);
            }
        }
        // This compares the helper's own formId, not the form of the record's BL.
        if (58102 == formId || 58113 == formId) {
            throw new UnsupportedOperationException("Nepodporovana operace 'cloneVo' pro formId = " + formId);
        }
        return voBl.cloneVo(original);
    }

    /**
     * Parses the WQL text into a filter for this BL and returns it optimized and localized for the
     * user's language and the BL's legislation country.
     */
    public String localizeFilter(RequestArgs requestArgs, String filterRules) throws WSBusinessException {
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        final WSFilterLocalizator loc = new WSFilterLocalizator(WSBundle.getBundle(requestArgs.getRequestContext().getUserContext().getLangCode(), voBL.getCurrentLegislationCountryCode()), "pokus");
        return loc.optimizeAndLocalizeFilter(Wql.toFilter(filterRules, WqlEnvironment.from(voBL)));
    }

    /**
     * Built on the first call from the bundle for langCode and the project's legislation country,
     * falling back to the default bundle when none exists, and then cached; later calls return the
     * cached accessor. Without a project the legislation code is null.
     */
    @Override
    public BundleAccessor getBundleAccessor(String langCode) {
        WSProject project = getProject();
        String legislationCountryCode = project != null ? project.getLegislationCountryCode() : null;
        if (this.bundleAccessor == null) {
            WSBundle bundle = WSBundle.getBundle(langCode, legislationCountryCode);
            if (bundle == null) {
                bundle = WSBundle.getDefaultBundle();
            }
            this.bundleAccessor = new UctoBundleAccessorImpl(bundle);
        }
        return this.bundleAccessor;
    }

    /**
     * Filters are prepared on the BL first, so the count reflects filter rules, the full-text
     * query and quick filters; a named filter is honoured when present.
     */
    @Override
    public int getRowCount(RequestArgs requestArgs, ParametersHolder parameters) throws WSBusinessException {
        ListParameters listParameters = parameters.getParameter(ListParameters.class);
        final WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        prepareFilter(requestArgs, requestArgs.getRequestContext(), voBL, listParameters, false);

        final String namedFilter = listParameters.getNamedFilter();
        return getRowCountInternal(voBL, namedFilter);
    }

    /**
     * Builds the BL's secondary filters in two passes and stores the result on the BL each time.
     * The first pass adds filterRules, either a saved filter ('filter:<id>') or WQL, to the
     * existing secondary filter. The second wraps that result with the full-text filter, which is
     * skipped in suggest mode where handleSuggest uses the query itself, and with the quick filter
     * groups. Finally a WSCiselnikBL gets its validity filter set when the request specifies it.
     */
    protected final void prepareFilter(RequestArgs requestArgs, RequestContext requestContext, WSValueObjectBL voBL, ListParameters listParameters, boolean isForSuggest) throws WSBusinessException {
        String filterRules = listParameters.getFilterRules();
        if (filterRules != null && !filterRules.isEmpty()) {
            // A text that is not a saved-filter reference yields null and is parsed as WQL
            // instead.
            WSFilter filter = handleSavedFilter(filterRules, voBL);
            if (filter == null) {
                filter = Wql.toFilter(filterRules, WqlEnvironment.from(voBL));
            }
            Collection<WSFilter> filters = new ArrayList<>();
            if (voBL.getSecondaryFilters() != null)
                filters.add(voBL.getSecondaryFilters());
            if (filter != null) {
                filters.add(filter);
            }
            voBL.setSecondaryFilters(filters);
        }
        // The second pass starts from what the first pass stored, so filterRules stay combined
        // with the filters added here.
        Collection<WSFilter> filters = new ArrayList<>();
        if (voBL.getSecondaryFilters() != null)
            filters.add(voBL.getSecondaryFilters());
        // In suggest mode the full-text query is used by findSuitableRows instead of being added
        // as a filter.
        if (!isForSuggest) {
            String fullTextQuery = listParameters.getFullTextQuery();
            if (fullTextQuery != null && !fullTextQuery.isEmpty()) {
                WSFilter fullTextFilter = voBL.createFullTextFilter(fullTextQuery);
                filters.add(fullTextFilter);
            }
        }
        // Quick filters select items in the prepared filter groups; a group selection that
        // generates no filter adds nothing.
        Map<String, String> quickFilters = listParameters.getQuickFilter();
        if (quickFilters != null && !quickFilters.isEmpty()) {
            WSFilterGroups fg = getFilterGroupsInternal(requestArgs, quickFilters);
            WSFilter fil = fg.generateFilter();
            if (fil != null) {
                filters.add(fil);
            }

        }
        // The validity flag of a WSCiselnikBL is changed only when the request sets it; otherwise
        // the BL keeps its current state.
        voBL.setSecondaryFilters(filters);

        // Filtr platnosti pro ciselniky
        if (voBL instanceof WSCiselnikBL && listParameters.getFiltrovatPlatnost() != null) {
            ((WSCiselnikBL) voBL).setFiltrPlatnostiEnabled(listParameters.getFiltrovatPlatnost());
        }
    }

    /**
     * Returns null when the text is not 'filter:...', so the caller parses it as WQL. Otherwise
     * the saved Filtr is looked up in the BL of form 30017 by the captured identifier with the
     * import lookup rules, failing when it does not exist, and its stored WQL is parsed for this
     * BL.
     */
    private WSFilter handleSavedFilter(String filterInUrl, WSValueObjectBL voBl) throws WSBusinessException {
        Matcher m = SAVED_FILTER.matcher(filterInUrl);
        if (!m.matches()) {
            return null;
        }
        String savedFilterIdStr = m.group(1);
        WSValueObjectBLImpl<Filtr> filtrVoBl = (WSValueObjectBLImpl)voBl.getVoBL(30017);
        // throwExceptionIfNotFound makes a missing saved filter an error rather than a silent
        // null.
        Filtr filtr = (Filtr) new FindObjectLikeImport(filtrVoBl).throwExceptionIfNotFound().forString(savedFilterIdStr);
        return Wql.toFilter(filtr.getObsahFiltru(), WqlEnvironment.from(voBl));
    }

    /**
     * Subclasses override this to add a fixed filter; it is used for listing and counting,
     * combined with the secondary filters when a named filter is used.
     */
    protected WSFilters.WSFilter getListFilters(WSValueObjectBL voBL) {
        // Zakladni implementace nic nefiltruje.
        return null;
    }

    /**
     * Null parts are left out of the conjunction, so either filter can be missing.
     */
    private WSFilter getCombinedListAndSecondaryFilter(WSValueObjectBL voBL) {
        return WSFilters.andSkipNulls(getListFilters(voBL), voBL.getSecondaryFilters());
    }

    /**
     * Matches the filter id ignoring case; an unknown name throws IllegalArgumentException rather
     * than returning null.
     */
    private WSNamedFilter findNamedFilter(WSValueObjectBL voBL, String namedFilter) throws WSBusinessException {
        Collection<WSNamedFilter> filters = voBL.getNamedFilters();
        for (WSNamedFilter filter : filters) {
            if ( namedFilter.equalsIgnoreCase(filter.getFilterId()) ) {
                return filter;
            }
        }
        throw new IllegalArgumentException("Uknown named filter '" + namedFilter + "'");
    }

    /**
     * A named filter pages itself and receives the combined list and secondary filter. Without
     * one, a PagingIterator reads the BL with the list filter passed explicitly. usePagingEvict
     * comes from readData and is false for object, pdf, xls and xlsx.
     */
    protected Iterator<? extends WSValueObject> listInternal(WSValueObjectBL voBL,
                                                   String namedFilter,
                                                   boolean usePagingEvict,
                                                   Long offset,
                                                   Long limit) throws WSBusinessException {
        LOG.debug("listInternal(voBL={}, namedFilter={}, usePagingEvict={}, offset={}, limit={})", voBL, namedFilter,
                usePagingEvict, offset, limit);
        if (StringUtils.isNotEmpty(namedFilter)) {
            WSFilter listFilter = getCombinedListAndSecondaryFilter(voBL);
            WSNamedFilter filter = findNamedFilter(voBL, namedFilter);
            return filter.pagingIterator(usePagingEvict, offset, limit, listFilter);
        } else {
            return new PagingIterator(voBL, getListFilters(voBL), usePagingEvict, offset, limit, true);
        }
    }
    
    /**
     * Follows the same split as listInternal so that counts match the listed rows.
     */
    protected int getRowCountInternal(WSValueObjectBL voBL, String namedFilter) throws WSBusinessException {
        LOG.debug("getRowCountInternal(voBL={}, namedFilter={})",voBL, namedFilter);
        if (StringUtils.isNotEmpty(namedFilter)) {
            WSFilter listFilter = getCombinedListAndSecondaryFilter(voBL);
            WSNamedFilter filter = findNamedFilter(voBL, namedFilter);
            return filter.readRowCount(listFilter);
        } else {
            // A view BL is counted without the list filter argument; every other BL receives
            // getListFilters.
            return voBL instanceof WSViewBLImpl ? voBL.readRowCount() : voBL.readRowCount(getListFilters(voBL));
        }
    }

    /**
     * Finds the record by primary key regardless of validity. For a WSCiselnikBL with the validity
     * filter on, the filter is turned off only for the lookup and switched back on in finally. The
     * Long id is narrowed to int for findByPkStrict.
     */
    public WSValueObject getByPK(WSValueObjectBL voBL, Long id) throws WSBusinessException {
        // Jednoznacne nalezeni ciselniku bez zohledneni platnosti
        if (voBL instanceof WSCiselnikBL) {
            WSCiselnikBL ciselnikBL = (WSCiselnikBL)voBL;
            if (ciselnikBL.isFiltrPlatnostiEnabled()) {
                try {
                    ciselnikBL.setFiltrPlatnostiEnabled(false);
                    return voBL.findByPkStrict(id.intValue());
                } finally {
                    ciselnikBL.setFiltrPlatnostiEnabled(true);
                }
            }
        }

        // Reached for BLs that are not WSCiselnikBL and for a WSCiselnikBL whose validity filter
        // is already off.
        return voBL.findByPkStrict(id.intValue());
    }

    /**
     * Runs listTx inside a BL business task. For report rendering the project flag wraps the whole
     * task and is cleared in finally, also when listing fails.
     */
    @Override
    public Object list(final RequestArgs requestArgs, final Long limit, final Long offset, final DataType dataType,
                       final ParametersHolder parameters) throws WSBusinessException {
        LOG.debug("list(requestArgs={}, limit={}, offset={}, dataType={}, parameters={})", requestArgs, limit, offset,
                dataType, parameters);

        final boolean isReportRendering = isReportRendering(dataType, parameters);
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        WSProject project = voBL.getProject();
        if (isReportRendering) {
            project.setReportRendering(true);

            voBL.getDao(); // inicializace DAO pred renderovanim reportu
        }
        try {
            // The business task gives listTx its transactional context; its return value is the
            // rendered list.
            return voBL.doBusinessTask(new WSBusinessTxTask<Object>() {
                @Override
                public Object execute() throws WSBusinessException, WSDaoException {
                    return listTx(requestArgs, limit, offset, dataType, parameters);
                }
            });
        } finally {
            if (isReportRendering) {
                project.setReportRendering(false);
            }
        }
    }

    /**
     * pdf is always report rendering, while xls and xlsx count only with a non-blank report name,
     * e.g. xlsx without reportName is a plain table export.
     */
    private static boolean isReportRendering(DataType dataType, ParametersHolder parameters) {
        return (dataType == DataType.pdf || ((dataType == DataType.xls || dataType == DataType.xlsx)&& hasReportName(parameters)));
    }

    /**
     * Missing ReportParameters and a blank report name both mean no report.
     */
    private static boolean hasReportName(ParametersHolder parameters) {
        ReportParameters reportParams = parameters.getParameter(ReportParameters.class);
        return reportParams != null && !WSValidationUtil.isBlank(reportParams.getReportName());
    }

    /**
     * Main list path. It defaults limit to 20 and offset to 0, checks read privilege, validates
     * no-order, answers suggest mode early or sets the order, applies filters, validates
     * relations, reads data and renders it by data type. pdf and xls/xlsx read their data later,
     * inside report or table generation. Order and filters are stored on the BL, so both are set
     * before readData runs.
     */
    private Object listTx(RequestArgs requestArgs, Long limit, Long offset, DataType dataType, ParametersHolder parameters)
            throws WSBusinessException {
        LOG.debug("listTx(requestArgs={}, limit={}, offset={}, dataType={}, parameters={})",
                requestArgs, limit, offset, dataType, parameters);

        // e.g. a request without limit and start returns at most 20 rows beginning at the first
        // row.
        if (limit == null) {
            limit = 20L;
        }
        if (offset == null) {
            offset = 0L;
        }

        ListParameters listParameters = parameters.getParameter(ListParameters.class);
        DetailParameters detailParameters = parameters.getParameter(DetailParameters.class);
        XmlParameters xmlParameters = parameters.getParameter(XmlParameters.class);

        Set<ListParameters.AddonInfo> addonInfo = detailParameters.getAddonInfo();
        Set<String> relations = detailParameters.getRelations();
        FormatParameters formatParameters = parameters.getParameter(FormatParameters.class);
        InfoMode mode = detailParameters.getMode();
        final WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        // Without read privilege, and outside suggest mode, a v2 request on UzivatelEvidenceHelper
        // is rewritten to the filter 'id=me()', which replaces any filter the request had; other
        // helpers are denied unless allowReadSubevidenceWithoutPrivileges permits this evidence
        // name.
        if (!voBL.getProject().hasReadPrivilege(formId) && (mode != InfoMode.suggest)) {
            // jsme-li ve v2, tak zkus zamenit dotaz na prihlaseneho uzivatele
            if (ApiHelper.isV2() && (this instanceof UzivatelEvidenceHelper)) {
                listParameters.setFilterRules("id=me()");
            } else {
                if (!allowReadSubevidenceWithoutPrivileges(evidenceName)) {
                    throw new WSAccessDeniedException();
                } else {
                    LOG.trace("Reading from sub-evidence always allowed: helper: {}, evidence: {}", this.getClass().getName(), evidenceName);
                }
            }
        }

        if ("peppol".equals(xmlParameters.getFormat())) {
            PeppolHelper.overLicenci(voBL);
        }

        try {
            // no-order conflicts are rejected before any order, filter or read is applied.
            validateNoOrder(listParameters, voBL, offset, isReportRendering(dataType, parameters), InfoMode.suggest == mode);

            // Suggest mode returns here and never reaches prepareOrder or the second prepareFilter
            // call; without suggest support it answers not found.
            if (InfoMode.suggest == mode) {
                if (supportsSuggest(requestArgs)) {
                    setDefaultOrder(requestArgs, voBL);
                    prepareFilter(requestArgs, requestArgs.getRequestContext(), voBL, listParameters, true);
                    return handleSuggest(requestArgs, limit, offset, dataType, listParameters, voBL);
                } else {
                    throw new NotFoundException();
                }
            } else {
                prepareOrder(requestArgs, listParameters, voBL, xmlParameters.getAsGui());
            }

            // Filters are prepared after the order so that both are on the BL before the data is
            // read.
            prepareFilter(requestArgs, requestArgs.getRequestContext(), voBL, listParameters, false);

            // The default validateListRelations does nothing; subclasses can reject relation
            // requests for this page.
            validateListRelations(relations, limit, offset, listParameters, voBL);
            Iterator<? extends WSValueObject> voList = null;
            if ((DataType.pdf != dataType) && ((DataType.xls != dataType) && (DataType.xlsx != dataType))) { // pdf a xls si data nacitaji az pri generovani
                voList = readData(voBL, listParameters, limit, offset, dataType);
            }
            switch (dataType) {
                // object collects every row of the page into a plain collection.
                case object:
                    final Collection<WSValueObject> rslt = new ArrayList<>();
                    while (voList.hasNext()) {
                        rslt.add(voList.next());
                    }
                    return rslt;
                case pdf:
                    ReportParameters reportParameters = parameters.getParameter(ReportParameters.class);
                    return generatePdf(voBL, voList, requestArgs.getRequestContext(), reportParameters, listParameters, limit, offset);
                case csv:
                    return generateCsv(requestArgs, dataType, voBL, xmlParameters, formatParameters, relations, addonInfo, voList, detailParameters, mode, false);
                case xls:
                case xlsx:
                    // With a report name the report reads its own data. Without one the rows are
                    // read here when not read yet and written as a simple table; a null table
                    // result, which generateXlsWithoutReport returns on IOException, falls through
                    // to the XML case.
                    if (hasReportName(parameters)) {
                        return generateXls(voBL, voList, requestArgs.getRequestContext(), parameters.getParameter(ReportParameters.class), listParameters, limit, offset, dataType == DataType.xlsx);
                    } else {
                        // result stays null on the fallback path, and control continues into the
                        // xml case below.
                        FileResult result = null;
                        if (voList == null) {
                            voList = readData(voBL, listParameters, limit, offset, dataType);
                        }
                        result = generateXlsWithoutReport(voBL, voList, detailParameters, dataType == DataType.xlsx);
                        if (result != null) {
                            return result;
                        }
                        // else fallback na xml
                    }
                case xml: // no break
                case dbf: {

                    Integer rowCount = null;
                    // When addRowCount is set, the total comes from getRowCount for the same
                    // parameters, independently of the page being rendered.
                    if (parameters.getParameter(XmlParameters.class).getAddRowCount()) {
                        rowCount = getRowCount(requestArgs, parameters);
                    }

                    ByteArrayIfExceedFileOutputStream out = new ByteArrayIfExceedFileOutputStream();
                    XMLStreamWriter file = WSToXml.createXMLStreamWriter(out);
                    DataWriter writer = new XMLDataWriter(file, new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()), new IncludePathMatcherImpl(xmlParameters.getIncludes()));
                    RelationHandler relationHandler = new RelationHandlerImpl(this, requestArgs, relations, addonInfo);
                    generateXml(writer, voBL, voList, detailParameters.getInfo(), detailParameters.getCustomDetail(), addonInfo, mode, rowCount, xmlParameters, false, relationHandler, dataType);
                    writer.close();

                    InputStream vystupSeznamu = handleXSLT(false, parameters, out.getData(), voBL);
                    if ("peppol".equals(xmlParameters.getFormat())) {
                        vystupSeznamu = PeppolHelper.prelozOdmitnuti(vystupSeznamu, evidenceType);
                    }

                    return new XmlContentWrapper(vystupSeznamu);
                }
                case json: {
                    Integer rowCount = null;
                    if (parameters.getParameter(XmlParameters.class).getAddRowCount()) {
                        rowCount = getRowCount(requestArgs, parameters);
                    }

                    final XmlParameters xmlParams = parameters.getParameter(XmlParameters.class);

                    ByteArrayIfExceedFileOutputStream out = new ByteArrayIfExceedFileOutputStream();
                    // JSON is written through a UTF-8 writer into the same kind of buffer as XML,
                    // so it can also be handed to handleXSLT as a stream.
                    OutputStreamWriter wrout = new OutputStreamWriter(out, StandardCharsets.UTF_8);

                    DataWriter writer = new JSONDataWriter(wrout, new DefaultXmlUrlResolver(voBL.getBaseService(),
                            requestArgs.getRequestContext(),
                            requestArgs.getUrlSuffix()), new IncludePathMatcherImpl(xmlParams.getIncludes()));
                    final RelationHandler relationHandler = new RelationHandlerImpl(this, requestArgs, relations,
                            addonInfo);
                    generateXml(writer, voBL, voList, detailParameters.getInfo(), detailParameters.getCustomDetail(),
                            addonInfo, mode, rowCount, xmlParams, false, relationHandler, dataType);
                    writer.close();

                    return new JavaScriptContentWrapper(handleXSLT(false, parameters, out.getData(), voBL));
                }
                case isdoc:
                case isdocx:
                    // Only the first document of the page is exported; an empty page throws
                    // UnsupportedOperationException.
                    if (voList.hasNext()) {
                        boolean isdocx = dataType == DataType.isdocx;
                        return generateIsdoc(voBL, voList, requestArgs.getRequestContext(), parameters, isdocx);
                    } else {
                        throw new UnsupportedOperationException("ISDOC need at least one document");
                    }
                case rss:
                    return new XmlContentWrapper(generateRSS(voBL, voList,
                            new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), ""),
                            new Locale(requestArgs.getRequestContext().getUserContext().getLangCode())));
                case icalendar:
                    return generateICalendar(new Locale(requestArgs.getRequestContext().getUserContext().getLangCode()), voBL, voList);
                case vcard:
                    return generateVCard(voBL, voList);
                case edi:
                    return generateEDI(voBL, voList);
                case peppol:
                    // PeppolHelper.vyberJedinyDoklad picks one document from the page, which is
                    // then converted exactly like a detail.
                    final WSValueObject vo = PeppolHelper.vyberJedinyDoklad(voList, voBL, evidenceType, evidenceName);
                    return convertValueObject(requestArgs, voBL, vo, dataType, parameters);
                default:
                    throw new UnsupportedOperationException("Not implemented yet. Do you want implement it?");
            }
        } catch (IOException | XMLStreamException ex) {
            // Writer failures from any case surface as the unchecked WSBusinessRTException.
            throw new WSBusinessRTException(ex.getMessage(), ex);
        }
    }

    /**
     * Writes a header row of property titles and one row per VO, using the exporter's flat
     * property list for the requested info and column types from the validation settings. Returns
     * null on IOException, which listTx treats as a fallback to XML output.
     */
    private FileResult generateXlsWithoutReport(WSValueObjectBL<?> voBL, Iterator<? extends WSValueObject> voList, DetailParameters detailParameters, boolean isXlsx)
            throws WSBusinessException {
        try {
            // A minimalistic XLS "report".
            XmlExporter xmlExporter = ExporterFactory.createXmlExporter(voBL.getFormInfo().getId(), voBL.getProject(), null);
            xmlExporter.setInfo(detailParameters.getInfo());
            if (detailParameters.getCustomDetail() != null) {
                xmlExporter.setCustomDetail(detailParameters.getCustomDetail());
            }
            // The columns follow the exporter's flat list, so the table holds the same properties
            // an XML export at this info level would.
            final List<String> propertyNames = xmlExporter.getFlatExportedPropertiesList(detailParameters.getInfo(), voBL);
            XLSExporter exporter = new XLSExporter(isXlsx);
            
            // Column types.
            final List<WSValSetting> columnTypes = new ArrayList<>();
            for (String propName: propertyNames) {
                columnTypes.add(voBL.getValidationSetting(propName));
            }
            exporter.setColumnTypes(columnTypes);
            
            // Header
            int rowIndex = 0;
            // Header cells go to row 0, one per property, in list order.
            for (int i = 0; i < propertyNames.size(); i++) {
                String propName = propertyNames.get(i);
                String headerText = voBL.getPropertyTitle(propName);
                exporter.writeHeader(rowIndex, i, headerText);
            }
            // Data starts at row 1, e.g. three VOs fill rows 1 to 3 under the header.
            rowIndex++;
    
            // Data
            while (voList.hasNext()) {
                WSValueObject vo = voList.next();
                for (int colIndex = 0; colIndex < propertyNames.size(); colIndex++) {
                    String propName = propertyNames.get(colIndex);
                    Object value = xmlExporter.getFlatPropValue(vo, propName, voBL);
                    exporter.write(rowIndex, colIndex, value);
                }
                rowIndex++;
            }
            
            // The workbook is written to memory and closed, and the form title becomes the report
            // title.
            Workbook workbook = exporter.getSheet().getWorkbook();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            workbook.write(baos);
            workbook.close();
            
            String title = voBL.getFormInfo().getTitle();
            DocumentReport report = new DocumentReport(title, baos.toByteArray());
    
            return getFileResult(report, isXlsx ? DataType.xlsx : DataType.xls);
        } catch (IOException e) {
            LOG.error("Failed to generate XLS export", e);
            return null;
        }
    }

    /**
     * Uses generateXml with a CSV writer, so CSV has the same property selection, relations and
     * includes as XML; encoding, delimiter and attribute mode come from FormatParameters.
     */
    private InputStream generateCsv(RequestArgs requestArgs, DataType dataType, WSValueObjectBL<?> voBL,
                                    XmlParameters xmlParameters, FormatParameters formatParameters, Set<String> relations,
                                    Set<ListParameters.AddonInfo> addonInfo, Iterator<? extends WSValueObject> voList, DetailParameters detailParameters,
                                    ListParameters.InfoMode mode, boolean isDetail) throws IOException, WSBusinessException {
        ByteArrayIfExceedFileOutputStream wrout = new ByteArrayIfExceedFileOutputStream();
        // The URL resolver uses the request's suffix, as the XML and JSON writers do.
        DataWriter writer = new CsvDataWriter(wrout,
                new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()), //$NON-NLS-1$
                new IncludePathMatcherImpl(xmlParameters.getIncludes()), formatParameters.getEncoding(),
                formatParameters.getDelimiter(), formatParameters.isCsvAttributeMode());
        RelationHandler relationHandler = new RelationHandlerImpl(this, requestArgs, relations, addonInfo);
        generateXml(writer, voBL, voList, detailParameters.getInfo(), detailParameters.getCustomDetail(), addonInfo, mode, null, xmlParameters, isDetail,
                relationHandler, dataType);
        writer.close();
        return wrout.getData();
    }

    /**
     * Override to allow reading the given subevidence without privileges.
     */
    protected boolean allowReadSubevidenceWithoutPrivileges(String evidenceName) {
        return false;
    }

    /**
     * Override to validate relations.
     */
    protected void validateListRelations(Set<String> relations, long limit, long offset, ListParameters listParameters, WSValueObjectBL<?> voBL)
            throws WSBusinessException {
        // default - no validation
    }

    /**
     * Without no-order nothing is checked. With it, explicit ordering, a positive offset (start),
     * report rendering and suggest mode are each rejected with their own localized message,
     * checked in that order so only the first conflict is reported.
     */
    private void validateNoOrder(ListParameters listParameters, WSValueObjectBL<?> voBL, long offset, boolean reportRendering, boolean suggest)
            throws WSBusinessException {
        if (!listParameters.isNoOrder()) {
            return;
        }

        ListParameters.Order[] orders = listParameters.getOrder();
        if (orders != null && orders.length > 0) {
            throw new WSBusinessException(voBL.getMessage("noOrderWithOrderingNotAllowed", //$NON-NLS-1$
                    "Parametr '%p' nelze použít společně s řazením ('%p', '%p').", new Object[]{ //$NON-NLS-1$
                            "no-order", "order", "sort"}));
        }

        // e.g. no-order with start=0 passes, while start=20 fails.
        if (offset > 0) {
            throw new WSBusinessException(voBL.getMessage("paramsNotAllowedTogether", //$NON-NLS-1$
                    "Parametry '%p' a '%p' nelze použít současně.", new Object[]{ //$NON-NLS-1$
                            "no-order", "start"}));
        }

        if (reportRendering) {
            throw new WSBusinessException(voBL.getMessage("noOrderNotSupportedForReport", //$NON-NLS-1$
                    "Parametr '%p' nelze použít u reportu.", new Object[]{ //$NON-NLS-1$
                            "no-order"}));
        }

        if (suggest) {
            throw new WSBusinessException(voBL.getMessage("noOrderNotSupportedForSuggest", //$NON-NLS-1$
                    "Parametr '%p' nelze použít v režimu našeptávání.", new Object[]{ //$NON-NLS-1$
                            "no-order"}));
        }
    }

    /**
     * no-order disables ordering on the BL. Explicit orders are translated from English API names
     * to internal names, resolved through aliases and the order-by name, validated and stored on
     * the BL. The translated names are also written back into the request's order objects. Without
     * explicit orders only GUI requests get the default order.
     */
    private void prepareOrder(RequestArgs requestArgs, ListParameters listParameters, WSValueObjectBL<?> voBL, boolean asGui) throws WSBusinessException {
        ListParameters.Order[] ordersOrig = listParameters.getOrder();

        // no-order wins over any order given alongside it; such a combination has already been
        // rejected by validateNoOrder.
        if (listParameters.isNoOrder()) {
            voBL.disableOrder();
        } else if (ordersOrig != null && ordersOrig.length > 0) {
            Collection<WSOrder> orders = new ArrayList<>();
            for (ListParameters.Order order : ordersOrig) {
                Dictionary allPropertiesDictionary = voBL.getBeanSetting().getAllPropertiesDictionary();

                String propName = order.getPropertyName();

                // Exactly two dot-separated parts mean an order by a property of the referenced
                // entity, e.g. 'a.b' orders by b of the entity behind a; 'a.b.c' has three parts
                // and is treated as a single name.
                String[] splitPropName = propName.split("\\."); //$NON-NLS-1$
                boolean ascending = order.getOrderType() == ListParameters.Order.OrderType.ascending;
                if (splitPropName.length == 2) {
                    String fkPropName = ApiHelper.translateToCz(splitPropName[0], allPropertiesDictionary);
                    fkPropName = originalOfAlias(fkPropName, voBL);
                    fkPropName = WSBeanUtils.getOrderByPropertyName(fkPropName, voBL.getVoClass());
                    // The BL for the foreign key's form id supplies the dictionary that translates
                    // the second part.
                    WSValueObjectBL fkPropVoBL = voBL.getVoBL(voBL.getFkPropertyFormId(fkPropName));
                    allPropertiesDictionary = fkPropVoBL.getBeanSetting().getAllPropertiesDictionary();
                    propName = ApiHelper.translateToCz(splitPropName[1], allPropertiesDictionary);
                    propName = originalOfAlias(propName, fkPropVoBL);
                    order.setPropertyName(fkPropName + "." + propName); //$NON-NLS-1$
                    validateSorting(fkPropName, voBL);
                    validateSorting(propName, fkPropVoBL);
                    orders.add(new WSFkOrder(fkPropName, propName, ascending));
                } else {
                    propName = ApiHelper.translateToCz(propName, allPropertiesDictionary);
                    propName = originalOfAlias(propName, voBL);
                    propName = WSBeanUtils.getOrderByPropertyName(propName, voBL.getVoClass());
                    order.setPropertyName(propName);

                    validateSorting(propName, voBL);

                    orders.add(new WSOrder(propName, ascending));
                }
            }
            // Plain and foreign-key orders end up together in one array, in request order.
            voBL.setOrder(orders.toArray(new WSOrder[0]));
        } else if (asGui) {
            setDefaultOrder(requestArgs, voBL);
        }
    }

    /**
     * A sortable name is kept as is. Otherwise an alias is mapped to its original property for the
     * VO class and module, and an unknown name is returned unchanged so that validateSorting can
     * reject it.
     */
    private String originalOfAlias(String propName, WSValueObjectBL<?> voBL) {
        if (voBL.isSortableProperty(propName)) {
            return propName;
        }
        String original = XmlAliases.originalOf(voBL.getVoClass(), voBL.getModulKey(), propName);
        return original != null ? original : propName;
    }

    /**
     * Distinguishes a known but unsortable property, which gets a localized business error, from
     * an unknown one, which gets UnknownPropertyException.
     */
    private void validateSorting(String propertyName, WSValueObjectBL voBL) throws WSBusinessException {
        if (!voBL.isSortableProperty(propertyName)) {
            if (voBL.isActiveProperty(propertyName)) {
                throw new WSBusinessException(voBL.getMessage("propertyNotForSorting", "Vlastnost '%p' nelze použít pro řazení.",
                        new Object[]{propertyName}));
            } else {
                throw new UnknownPropertyException(propertyName);
            }
        }
    }

    /**
     * Preselected ids sent as XML bypass the named filter and paging altogether. Otherwise paging
     * eviction is on for every data type except object, pdf, xls and xlsx.
     */
    private Iterator<? extends WSValueObject> readData(WSValueObjectBL<?> voBL, ListParameters listParameters, Long limit, Long offset,
                                                       DataType dataType) throws WSBusinessException {
        LOG.debug("readData(voBL={}, listParameters={}, limit={}, offset={}, dataType={})", voBL, listParameters, limit, offset, dataType); //$NON-NLS-1$
        // The preselected iterator loads exactly the listed records through this BL.
        if (listParameters.getPreselectedIdsXml() != null) {
            return new PreselectedVosIterator<>(listParameters.getPreselectedIdsXml(), voBL);
        }

        // e.g. json and xml use eviction, while object, whose rows are collected into a list, does
        // not.
        boolean usePagingEvict = dataType != DataType.object && dataType != DataType.pdf && dataType != DataType.xls && dataType != DataType.xlsx;
        return listInternal(voBL, listParameters.getNamedFilter(), usePagingEvict, offset, limit);
    }

    /**
     * Missing or empty default orders leave the BL's current order unchanged.
     */
    private void setDefaultOrder(RequestArgs requestArgs, WSValueObjectBL<?> voBL) throws WSBusinessException {
        IOrder[] defaultOrders = getDefaultOrders(requestArgs);
        if (defaultOrders != null && defaultOrders.length > 0) {
            voBL.setOrder(defaultOrders);
        }
    }

    /**
     * Reads all suitable rows for the query, an empty string when missing, and slices the page in
     * memory; total is the full match count. E.g. 45 matches, offset 40 and limit 20 give from 40
     * and to 60 capped to 45, so 5 rows; offset 50 gives to 45 and from clamped to 45, an empty
     * page.
     */
    private Object handleSuggest(RequestArgs requestArgs, Long limit, Long offset, DataType dataType, ListParameters listParameters, WSValueObjectBL<?> voBL)
            throws WSDaoException, XMLStreamException, IOException {
        LOG.debug("handleSuggest(requestArgs={}, limit={}, offset={}, dataType={}, listParameters={}, voBL={})", requestArgs, limit, offset, dataType, listParameters, voBL); //$NON-NLS-1$
        String q = listParameters.getFullTextQuery();
        if (q == null) {
            q = ""; //$NON-NLS-1$
        }
        // All matches are fetched at once, since the total is needed and the page is cut
        // afterwards.
        List<WSVoShortCut> all = voBL.findSuitableRows(q, 0, Integer.MAX_VALUE);
        int total = all.size();
        int from = offset.intValue();
        int to = from + limit.intValue();
        if (to > total) {
            to = total;
        }
        // offset past the end gives an empty page
        if (from > to) {
            from = to;
        }

        // subList is a view backed by the full result list.
        List<WSVoShortCut> results = all.subList(from, to);

        switch (dataType) {
            case xml:
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                XMLStreamWriter file = WSToXml.createXMLStreamWriter(out);
                DataWriter writer = new XMLDataWriter(file,
                        new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()));
                // XML shape: a results element with total and query attributes, followed by one
                // result element per row with id and name.
                writer.startObject("results"); //$NON-NLS-1$
                writer.writeAttribute("total", total); //$NON-NLS-1$
                writer.writeAttribute("query", q); //$NON-NLS-1$
                writer.startArray(null, "result"); //$NON-NLS-1$
                for (WSVoShortCut result : results) {
                    writer.startObject("result"); //$NON-NLS-1$
                    writer.value("id", result.getId()); //$NON-NLS-1$
                    writer.value("name", result.getTitle()); //$NON-NLS-1$
                    writer.endObject();
                }
                writer.endArray();
                writer.endObject();
                writer.close();
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            case json:
                StringWriter wrout = new StringWriter();
                writer = new JSONDataWriter(wrout,
                        new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()));
                // JSON puts the rows into a results array followed by total and query values.
                writer.startArray(null, "results");
                for (WSVoShortCut result : results) {
                    writer.startObject("results"); //$NON-NLS-1$
                    writer.value("id", result.getId()); //$NON-NLS-1$
                    writer.value("name", result.getTitle()); //$NON-NLS-1$
                    writer.endObject();
                }
                writer.endArray();
                writer.value("total", total);
                writer.value("query", q);
                writer.close();
                return new JavaScriptContentWrapper(new ByteArrayInputStream(wrout.toString().getBytes(StandardCharsets.UTF_8)));
            case object:
                // object returns the page view itself.
                return results;
            default:
                throw new UnsupportedOperationException("Not implemented yet. Do you want implement it?"); //$NON-NLS-1$
        }
    }

    /**
     * Resolves the BL and delegates to the overridable three-argument delete.
     */
    @Override
    public void delete(RequestArgs requestArgs, Long id) throws WSBusinessException {
        LOG.debug("delete(requestArgs, id={}); evidenceType={}", id, evidenceType); //$NON-NLS-1$
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());

        delete(requestArgs, id, voBL);
    }

    /**
     * Deletes the record after these checks in order. It must exist, found regardless of validity
     * through getByPK. A locked Zamekable record is refused with ZamekException. Finally the BL
     * must allow deleting this record, the user must hold delete privilege on it and the evidence
     * must not prohibit deletion.
     */
    @SuppressWarnings({"unused", "unchecked", "RedundantSuppression"})
    protected void delete(RequestArgs requestArgs, Long id, WSValueObjectBL voBL) throws WSBusinessException {
        WSValueObject vo = getByPK(voBL, id);

        LOG.trace("voBL for '{}' found vo for deletion: '{}'", voBL.getVoSimpleName(), vo); //$NON-NLS-1$

        if (vo == null) {
            throw new WSObjectNotFoundException(id, voBL.getVoClassName());
        }

        if (vo instanceof Zamekable) {
            Zamekable zamekable = (Zamekable) vo;
            // form id of the lock evidence
            ZamekBLImpl zamekBL = (ZamekBLImpl) voBL.getVoBL(30100);
            // A locked record is refused with its own localized message before the privilege
            // checks run.
            if (zamekBL.isZamknuto(zamekable)) {
                String msg = voBL.getMessage("lockedRecordDeleteForbidden", "Zamčený záznam nelze vymazat.");
                throw new ZamekException(msg);
            }
        }

        // Any single failing condition gives the same access-denied error.
        if (!voBL.isVoDeletable(vo) || !voBL.getProject().hasDeletePrivilege(formId, vo) || deleteProhibited()) {
            throw new WSAccessDeniedException();
        }

        // The deletion goes through the BL by int id, not by the loaded object.
        voBL.delete(id.intValue());
    }

    /**
     * Entry point for imports. A view with a master is replaced by the master BL, and an id
     * addresses an existing record that must be updatable. The body is run through the input XSLT,
     * and the data type selects XML, ISDOC (also isdocx and pdf) or EDI import. The transformed
     * stream is closed and the automation context cleared in finally.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ImportResultWrapper importData(RequestArgs requestArgs, UriInfo uriInfo, ParametersHolder parameters, boolean dryRun, boolean failOnWarning, Long id,
                                          DataType resultDataType, DataType dataType, byte[] data) throws WSBusinessException {
        LOG.debug(
                "importData(requestArgs={}, uriInfo={}, parameters={}, dryRun={}, failOnWarning={}, id={}, resultDataType={}, dataType={}, data)", requestArgs, uriInfo, parameters, dryRun, failOnWarning, id, resultDataType, dataType); //$NON-NLS-1$

        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());

        // Imports always target the master bean of a view when it has one, so the record lookup
        // and the privileges below use the master BL.
        if (voBL instanceof WSViewBLImpl) {
            WSViewBLImpl viewBL = (WSViewBLImpl) voBL;
            if (viewBL.getMasterBeanFormId() > 0) {
                voBL = viewBL.getMasterBeanVoBL();
            }
        }

        XmlParameters xmlParameters = parameters.getParameter(XmlParameters.class);

        WSProject project = voBL.getProject();
        WSValueObject vo = null;
        // With an id the import updates that record; the update privilege check needs the loaded
        // record.
        if (id != null) {
            vo = getByPK(voBL, id);
            if (vo == null) {
                throw new WSObjectNotFoundException(id, voBL.getVoClassName());
            }
            if (!project.hasUpdatePrivilege(formId, vo) || editProhibited()) {
                throw new WSAccessDeniedException();
            }
        }
        InputStream is = null;
        boolean automationImportContext = false;
        try {
            // The automation context is set up before the input is transformed and is cleared in
            // finally only when it was set here.
            automationImportContext = initAutomationImportContext(uriInfo, dataType, data);
            is = handleXSLT(true, parameters, new ByteArrayInputStream(data), voBL);

            // Dispatches on the input type; the result format is chosen separately by
            // resultDataType.
            switch (dataType) {
                case xml:
                    return importXml(requestArgs, voBL, resultDataType, dryRun, failOnWarning, vo, is, xmlParameters);
                case isdoc:
                case isdocx:
                case pdf:
                    // The ISDOC path answers in resultDataType's media type and does not use
                    // dryRun, failOnWarning or vo.
                    return importIsdoc(voBL, is, uriInfo, dataType, resultDataType.toMediaType());
                case edi:
                    try {
                        return importEDI(requestArgs, voBL, resultDataType, dryRun, failOnWarning, vo, is, xmlParameters);
                    } catch (EDIException e) {
                        throw new WSBusinessException(e);
                    }
                default:
                    throw new UnsupportedOperationException("Not implemented yet. Do you want implement it?");
            }
        } catch (IOException e) {
            throw new WSBusinessException(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                LOG.error("Could not close the input stream!", e);
            }
            // The server URL is cleared only when this request set it.
            if (automationImportContext) {
                AutomationBLImpl.clearRequestServerUrl();
            }
        }
    }

    // Server URL context is set only when XML contains automation elements.
    private boolean initAutomationImportContext(UriInfo uriInfo, DataType dataType, byte[] data) {
        // Evidences implementing AutomationEvidence never set the request server URL here.
        if (this instanceof AutomationEvidence) {
            return false;
        }
        // Only XML bodies are scanned for the automation prefix.
        if (dataType == DataType.xml && containsAutomationElement(data)) {
            AutomationBLImpl.setRequestServerUrl(resolveServerUrl(uriInfo));
            return true;
        }
        return false;
    }

    /**
     * A plain substring search over the whole body decoded as UTF-8, e.g. '<automatizace>' and
     * '<automatizace-x>' both match; null data does not.
     */
    private boolean containsAutomationElement(byte[] data) {
        return data != null && new String(data, StandardCharsets.UTF_8).contains(AUTOMATION_XML_TAG_PREFIX);
    }

    private String resolveServerUrl(UriInfo uriInfo) {
        if (uriInfo == null) {
            return null;
        }
        URI baseUri = uriInfo.getBaseUri();
        // The company id is appended as is, without URL encoding.
        return baseUri.getScheme() + "://" + baseUri.getAuthority() + "/c/" + getCompanyContext().getCompanyId();
    }

    /**
     * Views resolve against their master BL, and a missing master gives null. A mapped property
     * yields its column. Otherwise a property of the VO is looked up for a
     * VirtualFieldSqlExpression annotation whose SQL loses the '{a}.' prefix, e.g. '{a}.x * 2'
     * gives 'x * 2'. Anything else gives null.
     */
    private String resolveDbName(WSValueObjectBL voBL, String propertyName) {
        LOG.trace("resolveDbName(voBL={}, propertyName={})", voBL, propertyName); //$NON-NLS-1$
        WSValueObjectBL masterVoBL = voBL instanceof WSViewBLImpl ? ((WSViewBLImpl) voBL).getMasterBeanVoBL() : voBL;

        if (masterVoBL == null) {
            return null;
        }

        WSMapping mapping = masterVoBL.getMapping();
        Class voClass = masterVoBL.getVoClass();
        String dbName = null;
        // Mapped columns take precedence over virtual field expressions.
        if (mapping.existsColumn(voClass, propertyName)) {
            dbName = mapping.convertToColumn(voClass, propertyName);
        } else {
            WSValueObject vo = WSBeanUtils.getVoFromClass(voClass);
            if (vo.containsProperty(propertyName)) {
                VirtualFieldSqlExpression a = (VirtualFieldSqlExpression) WSBeanUtils.getPropertyAnnotation(propertyName, VirtualFieldSqlExpression.class,
                        vo);

                // Every occurrence of '{a}.' is removed, not only the first.
                dbName = a != null ? WSStringUtils.remove(a.value(), "{a}.") : null;
            }
        }
        return dbName;
    }

    /**
     * True only for 'vybKlice', in any letter case, on VO classes implementing Klicable; every
     * other property name gives false.
     */
    @Override
    public boolean propertyIsSet(RequestContext requestContext, String pn) throws WSBusinessException {
        WSValueObjectBL voBL = getVoBL(requestContext);
        if ("vybKlice".equalsIgnoreCase(pn) && WSClassUtil.implementsInterface(voBL.getVoClass(), Klicable.class)) { //$NON-NLS-1$
            return true;
        } else {
            return false;
        }
    }


    /**
     * Describes the evidence's properties. It collects names for the requested info level, or all
     * active properties when info is null in developer mode, and in API v2 adds relation names.
     * Each name with validation settings gets a PropertyDescriptor, or a
     * PropertyDescriptorDeveloper with limits, possible values and info-level membership when
     * isDevelopDoc. Relations with a visible collection and hidden types are skipped. A descriptor
     * is listed under its original name when XmlAliases allows it and under each alias, with
     * deprecated aliases only when zahrnoutZastaraleAliasy is true.
     */
    @Override
    public Collection<PropertyDescriptor> describeItem(RequestArgs requestArgs, ListParameters.Info info, CustomDetail customDetail,
                                                                            boolean isDevelopDoc, boolean zahrnoutZastaraleAliasy) throws WSBusinessException {
        LOG.debug("describeItem(requestArgs={}, info={}, customDetail={}, isDevelopDoc={}, zahrnoutZastaraleAliasy={})",
                requestArgs, info, customDetail, isDevelopDoc, zahrnoutZastaraleAliasy);
        // defaultní hodnota pro List Info je Full
        if (info == null && !isDevelopDoc) {
            info = ListParameters.Info.full;
        }

        // The exporter's form id may differ from this helper's; the BL is switched to that form
        // before any property is read.
        final XmlExporter xmlExporter = ExporterFactory.createXmlExporter(formId, getProject(requestArgs.getRequestContext()), null);
        Collection<PropertyDescriptor> list = new ArrayList<>();
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext()).getVoBL(xmlExporter.getFormId());

        //WSVO zobrazeny v info=all je treba zobrazit i bez prava
        if (ListParameters.Info.all != info && !voBL.getProject().hasReadPrivilege(xmlExporter.getFormId())) {
            throw new WSAccessDeniedException();
        }
        Set<String> idProperties = null;
        Set<String> summaryProperties = null;
        Set<String> detailProperties = null;
        Set<String> expensiveProperties = null;
        Set<String> massUpdateableProperties = Collections.emptySet();
        // The info-level, expensive and mass-updateable sets are filled only for developer docs,
        // and only the developer branch below reads them.
        if (isDevelopDoc) {
            idProperties = new HashSet(xmlExporter.getExportedPropertiesList(ListParameters.Info.id, voBL, true));
            summaryProperties = new HashSet(xmlExporter.getExportedPropertiesList(ListParameters.Info.summary, voBL, true));
            detailProperties = new HashSet(xmlExporter.getExportedPropertiesList(ListParameters.Info.full, voBL, true));
            expensiveProperties = voBL.getExpensiveAdditionalFilledProperties();
            WSValueObjectBL voBLForMassUpdate = voBL;
            // Mass-update properties belong to the master BL of a view.
            if (voBL instanceof WSViewBLImpl) {
                voBLForMassUpdate = ((WSViewBLImpl) voBL).getMasterBeanVoBL();
            }
            if (voBLForMassUpdate instanceof WSMassUpdateableBL) {
                massUpdateableProperties = ((WSMassUpdateableBL) voBLForMassUpdate).listMassUpdateProperties();
            }
        }
        Set<String> properties = new LinkedHashSet<>();
        // custom info hides ids and uses the caller's custom detail selection.
        if (ListParameters.Info.custom == info) {
            xmlExporter.setNoIds(true);
            xmlExporter.setCustomDetail(customDetail);
        }
        // An exporter list is used whenever info is set; null info, possible only in developer
        // mode, lists every active property.
        if (info != null) {
            properties.addAll(xmlExporter.getExportedPropertiesList(info, voBL, true, true));
        } else {
            properties.addAll(Arrays.asList(voBL.getActivePropertiesNames()));
        }
        WSBundle bundle = getBundleTitles(requestArgs, voBL);

        List<String> importedProperties = null;
        // A throwaway importer with an empty context yields the directly and indirectly importable
        // properties, which feed isWritable below.
        ImportContext ctx = new EmptyImportContext((WSValueObjectBLImpl) voBL);
        XmlImporter xmlImporter = ImporterFactory.createXmlImporter((WSValueObjectBLImpl) voBL, ctx, false, false);
        importedProperties = xmlImporter.getImportedPropertiesList();
        importedProperties.addAll(xmlImporter.getIndirectlyImportedPropertiesList());
        xmlImporter = null;
        ctx = null;
        // Properties whose value is affected by BL logic, marked as hasBusinessLogic in developer
        // descriptors.
        Set<String> propsWithBL = getPropsWithBL(voBL, this.evidenceType);

        Map<String, WSRelation> relations = new LinkedHashMap<>();
        // 'polozkyDokladu' is stored under the document BL's own items property name; this
        // requires a DokladBLImpl whenever that relation appears.
        for (WSRelation relInfo : voBL.getVisibleRelations()) {
            String relationName = relInfo.getRelationOrCollectionName();
            if (relationName != null) {
                String relName = "polozkyDokladu".equals(relationName) ? ((DokladBLImpl) voBL).getPolozkyDokladuPropertyName() : relationName;
                relations.put(relName, relInfo);
            }
        }

        // Extra relations from getExtraRelations are added only under names not taken yet; parent
        // is null because no helper is created here.
        for (WSRelation relInfo : getExtraRelations(requestArgs, voBL, null).keySet()) {
            String relationName = relInfo.getCollectionName();
            if (relationName != null && !relations.containsKey(relationName)) {
                relations.put(relationName, relInfo);
            }
        }

        // In v2 relation names are described as properties as well.
        if (ApiHelper.isV2()) {
            properties.addAll(relations.keySet());
        }

        for (String pn : properties) {
            WSValSetting settings = voBL.getValidationSetting(pn);
            if (settings == null) {
                continue;
            }
            PropertyDescriptor.PropertyType propertyType = voBL.getMetadataPropertyType(pn, settings);
            // Relation-typed properties that are not data-source properties and have a visible
            // relation of the same name are skipped, as are hidden types.
            if ((propertyType == PropertyDescriptor.PropertyType.relation && !voBL.isDataSourceProperty(pn) && relations.containsKey(pn))
                    || ApiHelper.isHiddenType(propertyType)) {
                continue;
            }
            // dbName is computed for every property but only used in developer descriptors and
            // their aliases.
            String dbName = resolveDbName(voBL, pn);
            TranslationData translationData = new TranslationData();
            boolean showToUser = true;

            if (bundle != null) {
                // For typeId 8 a missing language setting is looked up without an error log.
                boolean bLogErrorIfNotExist = settings.getTypeId() != 8;
                WSLangSetting langSettings = bundle.getLangSetting(8, voBL.getBeanResourceKey(), pn, bLogErrorIfNotExist);
                translationData = getTranslationDataFromLangSetting(langSettings);
            }
            // Without a translated name the BL's full property name is used.
            if (translationData.getName().isEmpty()) {
                translationData.setName(voBL.getPropertyFullName(pn));
            }
            showToUser = voBL.isVisibleProperty(pn);
            // id and lastUpdate are never shown to users, whatever the BL says.
            if ("id".equalsIgnoreCase(pn) || "lastUpdate".equalsIgnoreCase(pn)) {
                showToUser = false;
            }

            int fkFormId = 0;
            EvidenceType fkEvidenceType = null;
            Set<String> evidenceVariants = null;
            Set<EvidenceType> evidenceTypeVariants = null;

            String fkFormName = null;
            String fkPropertyName = null;
            Boolean fkEvidenceAccessible = null;
            // For typeId 5 the foreign-key target is described: evidence type, form title plus id,
            // e.g. 'Title 123', and whether the user may read it. A form id of -1 leaves these
            // empty. In developer docs a key without a single evidence type lists the possible
            // sub-tags and sub-types instead.
            if (settings.getTypeId() == 5) {
                fkFormId = voBL.getFkPropertyFormId(pn);
                if (fkFormId != -1) {
                    fkEvidenceType = companyContext.getEvidenceTypeForVoBL(voBL.getVoBL(fkFormId));
                    fkFormName = WSFormInfoSettings.getFormInfo(fkFormId).getTitle() + " " + fkFormId;
                    fkEvidenceAccessible = Boolean.valueOf(voBL.getProject().hasReadPrivilege(fkFormId));
                }

                // Variants are computed only when no evidence type could be found and only for
                // developer docs.
                if (fkEvidenceType == null && isDevelopDoc) {
                    Class cl = voBL.getFkPropertyVoClazz(pn);
                    evidenceVariants = MultiEvidenceTypeProcessor.getEvidenceSubTags(voBL.getBaseService(), cl);
                    evidenceTypeVariants = MultiEvidenceTypeProcessor.getEvidenceSubTypes(voBL.getBaseService(), cl);
                }
            }
            // A collection takes its target, its title translation and the back-reference
            // property, translated to English, from the matching relation; without a matching
            // relation it stays undescribed.
            if (propertyType == PropertyDescriptor.PropertyType.collection) {
                final WSRelation relationInfo = relations.get(pn);
                if (relationInfo != null) {
                    fkFormId = relationInfo.getFormId();
                    final WSValueObjectBL fkVoBL = voBL.getVoBL(fkFormId);
                    fkEvidenceType = companyContext.getEvidenceTypeForVoBL(fkVoBL);
                    fkFormName = WSFormInfoSettings.getFormInfo(fkFormId).getTitle() + " " + fkFormId;
                    final WSLangSetting langSettings = fkVoBL.getLanguageSettings("_title");
                    translationData = getTranslationDataFromLangSetting(langSettings);
                    final Dictionary fkPropsDictionary = fkVoBL.getBeanSetting().getAllPropertiesDictionary();
                    // fkPropertyName je, na rozdíl od jména kolekce, propertou.
                    fkPropertyName = ApiHelper.translateToEn(relationInfo.getFkPropName(), fkPropsDictionary);

                    fkEvidenceAccessible = voBL.getProject().hasReadPrivilege(fkFormId);
                }
            }

            PropertyDescriptor.PropertyType itemType = null;

            // Only array properties report an item type.
            if (propertyType == PropertyDescriptor.PropertyType.array) {
                itemType = settings.getItemPropertyType();
            }

            String fkEvidencePath = (fkEvidenceType != null) ? ApiHelper.getEvidencePath(fkEvidenceType) : null;
            boolean isVisible = true;
            boolean isSortable = voBL.isSortableProperty(pn);
            boolean isHighlight = false;
            Integer width = null;

            PropertyDescriptor pd;
            Dictionary dictionary = voBL.getBeanSetting().getAllPropertiesDictionary();

            if (isDevelopDoc) {
                final List<LokCisDescriptor> possibleValues = listPossibleValuesIfCiselnik(voBL, bundle, settings, false);
                final List<LokCisDescriptor> importableValues = listPossibleValuesIfCiselnik(voBL, bundle, settings, true);
                // Writable requires edit privilege on the property, importability and editability
                // on the form; mandatory counts only for writable properties.
                boolean isWritable = voBL.getProject().hasEditablePrivilege(formId, null, pn) && importedProperties.contains(pn)
                        && voBL.isPropertyOnFormEditable(formId, pn);
                boolean isOverwritable = isWritable;
                boolean isUpperCase = settings.isUpperCase();
                boolean isLowerCase = settings.isLowerCase();
                // A mandatory setting on a read-only property is reported as not mandatory.
                boolean mandatory = settings.isMandatory() && isWritable;
                // -1 in the settings means no limit and becomes null, e.g. maxLength -1 gives
                // null, while 50 stays 50.
                Integer maxLength = (settings.getMaxLength() != -1) ? settings.getMaxLength() : null;
                Integer minLength = (settings.getMinLength() != -1) ? settings.getMinLength() : null;
                Integer digits = (settings.getDigits() != -1) ? settings.getDigits() : null;
                Integer decimal = (settings.getDecimal() != -1) ? settings.getDecimal() : null;
                Double minValue = (voBL.getValidationSettingsMinValue(settings) != -1) ? voBL.getValidationSettingsMinValue(settings) : null;
                Double maxValue = (voBL.getValidationSettingsMaxValue(settings) != -1) ? voBL.getValidationSettingsMaxValue(settings) : null;
                String mask = settings.getMask();
                String gdprType = getGdprType(voBL, pn);

                final List<String> links = new ArrayList<>();
                if (settings.getLink() != null) {
                    links.add(settings.getLink());
                }
                pd = new PropertyDescriptorDeveloper(showToUser, ApiHelper.translateToEn(pn, dictionary), dbName,  translationData,
                                                     propertyType, itemType, isSortable, isVisible, width, isHighlight, isWritable,
                    isOverwritable, propsWithBL.contains(pn), possibleValues,
                        fkEvidenceType, fkFormName, fkPropertyName, fkEvidencePath, fkFormId, fkEvidenceAccessible,
                                mandatory, minLength, maxLength, digits, decimal, minValue,maxValue, mask,
                    idProperties.contains(pn), summaryProperties.contains(pn), detailProperties.contains(pn), expensiveProperties.contains(pn),
                                massUpdateableProperties.contains(pn), links, isUpperCase, isLowerCase, evidenceVariants, evidenceTypeVariants, gdprType);
                ((PropertyDescriptorDeveloper)pd).setImportableValues(importableValues);

            } else {
                pd = new PropertyDescriptor(showToUser, ApiHelper.translateToEn(pn, dictionary), translationData, propertyType,
                                                            itemType, fkEvidenceType, fkFormName, fkPropertyName, fkEvidencePath, fkFormId, fkEvidenceAccessible, isSortable, isVisible, width, isHighlight);
            }
            // The original name is listed only when XmlAliases says so; aliases follow and are
            // listed independently.
            if (XmlAliases.shouldShowOriginalOf(voBL.getVoClass(), voBL.getModulKey(), pn)) {
                list.add(pd);
            }

            // Each alias gets a copy of the descriptor under its own name.
            for (XmlAliases.Alias alias : XmlAliases.aliasesFor(voBL.getVoClass(), voBL.getModulKey(), pn)) {
                if (alias.isDeprecated() && !zahrnoutZastaraleAliasy) {
                    continue;
                }
                String aliasName = alias.getName();
                PropertyDescriptor aliasPd = (pd instanceof PropertyDescriptorDeveloper)
                        ? aliasPropertyDescriptorDeveloper((PropertyDescriptorDeveloper) pd, aliasName, dbName)
                        : aliasPropertyDescriptor(pd, aliasName);
                list.add(aliasPd);
                // The alias points back to the internal property name it stands for.
                aliasPd.setOriginalPropertyName(pn);
            }
        }
        return list;
    }


    /**
     * Title bundle for the user's language, the BL's current legislation country and the project's
     * title settings.
     */
    private static WSBundle getBundleTitles(RequestArgs requestArgs, WSValueObjectBL voBL) {
        return WSBundle.getBundleTitles(requestArgs.getRequestContext().getUserContext().getLangCode(),
                voBL.getCurrentLegislationCountryCode(), voBL.getProject().getSettingTitles());
    }

    /**
     * Prefers the full title with the abbreviation key; without a full title uses the title with
     * the title key. The plain title is filled in either case. A null setting returns the
     * TranslationData untouched.
     */
    TranslationData getTranslationDataFromLangSetting(WSLangSetting langSetting) {
        TranslationData translationData = new TranslationData();

        if ( langSetting != null) {
            // The raw string comes from the same title as the name, read with false passed to the
            // getter.
            if (langSetting.getFullTitle() == null) {
                translationData.setName(langSetting.getTitle());
                translationData.setTranslationKey(langSetting.getTranslationKeyTitl());
                translationData.setTranslationRawString(langSetting.getTitle(false));
            } else {
                translationData.setName(langSetting.getFullTitle());
                translationData.setTranslationKey(langSetting.getTranslationKeyAbbr());
                translationData.setTranslationRawString(langSetting.getFullTitle(false));
            }
            translationData.setTitle(langSetting.getTitle());
        }
        return translationData;
    }

    /**
     * Same lookup with translation data included.
     */
    public List<LokCisDescriptor> listPossibleValuesIfCiselnik(WSValueObjectBL voBL, WSBundle bundle, WSValSetting settings,
                                                               boolean onlyImportable) throws WSBusinessException {
        return listPossibleValuesIfCiselnik(voBL, bundle, settings, onlyImportable, true);
    }

    /**
     * Returns null, never an empty list, when the setting is not a lok ciselnik, it has no name,
     * or no values are found. onlyImportable selects the importable subset. Codes are translated
     * to English and titled from bundle entries of type 7; translation key and raw string are
     * filled only with a bundle and translate true. DAO failures become a localized unchecked
     * exception.
     */
    public List<LokCisDescriptor> listPossibleValuesIfCiselnik(WSValueObjectBL voBL, WSBundle bundle, WSValSetting settings,
                                                               boolean onlyImportable, boolean translate) throws WSBusinessException {
        if (!settings.isLokCiselnik()) {
            return null;
        }
        String lokCiselnikName = voBL.getLokCiselnikName(settings.getName());
        if (StringUtils.isEmpty(lokCiselnikName)) {
            return null;
        }
        List<LokCisDescriptor> possibleValues = new ArrayList<LokCisDescriptor>();
        try {
            Dictionary dictionary = voBL.getBeanSetting().getLokCiselnikDictionary();
            // The importable subset and the export/import list come from different BL reads for
            // the same property and ciselnik name.
            List<WSLokCiselnik> ciselniky = (onlyImportable) ? voBL.readImportableLokCiselnikValues(settings.getName(), lokCiselnikName) : voBL.readLokCiselnikValuesForExportImport(settings.getName(), lokCiselnikName);
            for (WSLokCiselnik wSLokCiselnik : ciselniky) {
                String lokCisKod = ApiHelper.translateToEn(wSLokCiselnik.getKod(), dictionary);
                final String name = (bundle != null) ? bundle.getTitle(7, lokCisKod, true) : "";
                String translationRawString = "";
                String translationKey = "";
                // Without a bundle, or with translate false, key and raw string stay empty
                // strings.
                if (bundle != null && translate) {
                    WSLangSetting langSettings = bundle.getLangSetting(7, null, lokCisKod,false);
                    if (langSettings != null) {
                        translationRawString = langSettings.getTitle(false);
                        translationKey = langSettings.getTranslationKeyTitl();
                    }
                }
                possibleValues.add(new LokCisDescriptor(lokCisKod, name, translationKey, translationRawString));
            }
        } catch (WSDaoException ex) {
            String msg = voBL.getMessage("daoZaznamyLokCiselnikSeNepodariloNacist", "Záznamy pro lokalizovaný číselník (#%p) se nepodařilo načíst z datového zdroje.", new Object[]{lokCiselnikName});
            throw new WSBusinessRTException(msg, ex);
        }
        // An empty result is reported as null, as in the other no-value cases.
        return possibleValues.isEmpty() ? null : possibleValues;
    }



    /**
     * Copies every field of the base descriptor and changes only the name.
     */
    private PropertyDescriptor aliasPropertyDescriptor(PropertyDescriptor pd, String aliasName) {
        return new PropertyDescriptor(pd.getShowToUser(), aliasName, pd.getTranslationData(),
                pd.getType(), pd.getItemType(), pd.getFkEvidenceType(), pd.getFkName(),
                pd.getFkPropertyName(),
                pd.getFkEvidencePath(), pd.getFkFormId(), pd.getFkEvidenceAccessible(),
                pd.getIsSortable(), pd.getIsVisible(), pd.getWidth(), pd.getIsHighlight());
    }

    /**
     * Developer variant of the alias copy; importable values are set after construction because
     * the constructor does not take them.
     */
    private PropertyDescriptor aliasPropertyDescriptorDeveloper(PropertyDescriptorDeveloper pd, String aliasName, String dbName) {
        PropertyDescriptorDeveloper descriptor = new PropertyDescriptorDeveloper(pd.getShowToUser(), aliasName,
                dbName, pd.getTranslationData(), pd.getType(), pd.getItemType(), pd.getIsSortable(), pd.getIsVisible(),
                pd.getWidth(), pd.getIsHighlight(), pd.getIsWritable(), pd.getIsOverWritable(),
                pd.getHasBusinessLogic(), pd.getPossibleValues(), pd.getFkEvidenceType(), pd.getFkName(), pd.getFkPropertyName(), pd.getFkEvidencePath(),
                pd.getFkFormId(), pd.getFkEvidenceAccessible(), pd.getMandatory(), pd.getMinLength(), pd.getMaxLength(), pd.getDigits(),
                pd.getDecimal(), pd.getMinValue(), pd.getMaxValue(), pd.getMask(), pd.isInId(), pd.isInSummary(),
                pd.isInDetail(), pd.isInExpensive(), pd.isInMassUpdateable(), pd.getLinks(), pd.getIsUpperCase(), pd.getIsLowerCase(),
                pd.getEvidenceVariants(), pd.getEvidenceTypeVariants(), pd.getGdprType());
       descriptor.setImportableValues(pd.getImportableValues());
       return descriptor;
    }

    /**
     * Returns the GdprFieldType name for restricted properties of a UcelableBL and null otherwise.
     */
    private String getGdprType(WSValueObjectBL voBL, String pn) {
        String gdprFieldType = null;
        if (voBL instanceof UcelableBL) {
            Map<String, FieldType> gdprFields = ((UcelableBL)voBL).getGdprRestrictedFields();
            FieldType type = gdprFields.get(pn);
            // The cast requires every FieldType in the map to be a GdprFieldType.
            if (type != null) gdprFieldType = ((GdprFieldType)type).name();
        }
        return gdprFieldType;
    }


    /**
     * Returns a new empty set on each call; subclasses can supply collection names.
     */
    protected Set<String> getCollectionPropertyNames(RequestArgs requestArgs) {
        return new HashSet<>();
    }

    /**
     * e.g. method 'postValAbc' with prefix 'postVal' gives 'abc'; replace removes every occurrence
     * of the prefix, not only the leading one.
     */
    private static void addPropName(Method fromMethod, Set<String> toPropNames, String methodNamePrefix) {
        String methodName = fromMethod.getName();
        if (methodName.startsWith(methodNamePrefix)) {
            // Only names starting with the prefix count.
            toPropNames.add(StringUtils.uncapitalize(methodName.replace(methodNamePrefix, "")));
        }
    }

    /**
     * Získá seznam jmen proměnných, které mají přiřazenou nějakou business logiku pro zobrazení jeho hodnoty.
     * @param voBL seznam bude získán pro VO, ze kterého byl @param voBL vytvořen
     */
    public static Set<String> getPropsWithBL(WSValueObjectBL voBL, EvidenceType evidenceType) {
        // Starts from the given BL and switches to the evidence's master form when voBL belongs to
        // a different form.
        WSValueObjectBL voBLForLoading = voBL;
        int masterFormIdForEvidenceType = EvidenceTypeMapping.getMasterFormIdForEvidenceType(evidenceType);
        if (voBL.getFormInfo().getId() != masterFormIdForEvidenceType ) {
            voBLForLoading = voBL.getVoBL(masterFormIdForEvidenceType);
        }
        Set<String> propsWithBL = new HashSet<String>();
        // Public methods of the BL class named postVal<Name> and of its accessor class named
        // propertyChange<Name> mark the property; inherited public methods count too.
        for (Method method : voBLForLoading.getClass().getMethods()) {
            addPropName(method, propsWithBL, "postVal");
        }
        for (Method method : voBLForLoading.createAccessor().getClass().getMethods()) {
            addPropName(method, propsWithBL, "propertyChange");
        }
        return propsWithBL;
    }

    /**
     * Merges the property dictionary and the lok ciselnik dictionary of the exporter's BL into one
     * dictionary whose unknown-text handler is empty.
     */
    public Dictionary getDictionary(RequestArgs requestArgs) {
        XmlExporter xmlExporter = ExporterFactory.createXmlExporter(formId, getProject(requestArgs.getRequestContext()), null);
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext()).getVoBL(xmlExporter.getFormId());

        // The anonymous subclass overrides throwUnknownTextException with an empty body.
        Dictionary dictionary = new Dictionary() {
            @Override
            protected void throwUnknownTextException(final String translatedText) {

            }
        };
        dictionary.insertAll(voBL.getBeanSetting().getAllPropertiesDictionary());
        dictionary.insertAll(voBL.getBeanSetting().getLokCiselnikDictionary());
        return dictionary;
    }

  /**
   * Invisible properties are the BL's invisible set plus every property the exporter drops from
   * the full list, returned translated to English. E.g. with all properties {a, b, c} and the
   * exporter keeping {a, b}, c is added.
   */
  public Set<String> getInvisibleProperties(RequestArgs requestArgs) throws WSBusinessException {
    WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
    Set<String> invisibleProps = voBL.getInvisibleProperties();

    // vyřešit neviditelnost pro list
    List<String> modifiedProps = new ArrayList<>(voBL.getAllProperties());
    // get exporter can modify list to export -> be careful when called from this method!
    getExporter(requestArgs).modifyExportedPropertiesList(modifiedProps, ListParameters.Info.full, voBL);

    // Whatever the exporter removed from its copy of the list is the difference added here.
    Set<String> removedProps = voBL.getAllProperties();
    removedProps.removeAll(modifiedProps);
    invisibleProps.addAll(removedProps);

    return ApiHelper.translateToEn(invisibleProps, voBL.getBeanSetting().getAllPropertiesDictionary());
  }

  /**
   * An inaccessible evidence reports accessible false and no names; an accessible one with no
   * invisible names also reports null.
   */
  public PropertyNames getInvisiblePropertyNames(RequestArgs requestArgs) throws WSBusinessException {
    UserContext userContext = requestArgs.getRequestContext().getUserContext();
    CompanyContext companyContext = userContext.getCompanyContext();
    boolean accessible = companyContext.canAccessEvidence(userContext, evidenceType);
    // Invisible names are computed only when the user can access the evidence.
    Set<String> names = accessible ? getInvisibleProperties(requestArgs) : null;
    if (WSUtils.isNullOrEmpty(names)) names = null;

    return new PropertyNames(getName(requestArgs), accessible, getTagName(requestArgs), names);
  }

  /**
   * Any failure while listing reports becomes an unchecked RuntimeException with the same message.
   */
  public boolean getHasReports(RequestArgs requestArgs) {
    WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
    try {
      WSReportImpl reportBL = new WSReportImpl();
      reportBL.setDataBL(voBL);
      reportBL.setLocaleCode(requestArgs.getRequestContext().getUserContext().getLangCode());
      return !reportBL.getReportsForForm(voBL.getFormInfo(), voBL.getProject()).isEmpty();
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * This and the following wrappers forward to the base overloads that take only the
   * RequestContext.
   */
  public ReportDescriptor getDefaultReport(RequestArgs requestArgs) throws WSBusinessException {
    return getDefaultReport(requestArgs.getRequestContext());
  }

  public Collection<ReportDescriptor> getReports(RequestArgs requestArgs, String typTiskDoklK) throws WSBusinessException {
    return getReports(requestArgs.getRequestContext());
  }

  public Collection<WSNamedFilterDescriptor> getNamedFilters(RequestArgs requestArgs) throws WSBusinessException {
    return getNamedFilters(requestArgs.getRequestContext());
  }

  public Collection<WorkflowDescriptor> getWorkflows(RequestArgs requestArgs) {
    return getWorkflows(requestArgs.getRequestContext());
  }

  public void startWorkflow(RequestArgs requestArgs, Object object, String processId, Map<String, Object> variables) throws WSBusinessException {
    startWorkflow(requestArgs.getRequestContext(), object, processId, variables);
  }

  public void workflowSignal(RequestArgs requestArgs, Object object, String signalId, Map<String, Object> variables) throws WSBusinessException {
    workflowSignal(requestArgs.getRequestContext(), object, signalId, variables);
  }

  public void workflowMessage(RequestArgs requestArgs, Object object, String messageId, Map<String, Object> variables) throws WSBusinessException {
    workflowMessage(requestArgs.getRequestContext(), object, messageId, variables);
  }

  public void workflowClaimTask(RequestArgs requestArgs, Object object) throws WSBusinessException {
    workflowClaimTask(requestArgs.getRequestContext(), object);
  }

  public void workflowAddCommentToTask(RequestArgs requestArgs, Object object, String message) throws WSBusinessException {
    workflowAddCommentToTask(requestArgs.getRequestContext(), object, message);
  }

  public void workflowUnclaimTask(RequestArgs requestArgs, Object object) throws WSBusinessException {
    workflowUnclaimTask(requestArgs.getRequestContext(), object);
  }

  public void workflowAssignTask(RequestArgs requestArgs, Object object, String username) throws WSBusinessException {
    workflowAssignTask(requestArgs.getRequestContext(), object, username);
  }

  public void workflowCompleteTask(RequestArgs requestArgs, Object object, Map<String, Object> variables) throws WSBusinessException {
    workflowCompleteTask(requestArgs.getRequestContext(), object, variables);
  }

  public boolean getHasWorkflows(RequestArgs requestArgs) {
    return getHasWorkflows(requestArgs.getRequestContext());
  }

  /**
   * Defers creating a sub-evidence helper; getRelations calls it only for extra relations it
   * actually adds.
   */
  protected interface EvidenceFactory {
    Evidence getEvidence();
  }

  public Map<String, Evidence> getRelations(RequestArgs requestArgs, WSValueObject parent, boolean addAliases) throws WSDaoLocalizedException {
    WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
    return getRelations(requestArgs, parent, addAliases, voBL);
  }

  /**
   * Maps relation names to sub-evidence helpers for one parent. Visible relations, extended by
   * modifyVisibleRelations, are kept when they map to an evidence type and the user may read the
   * sub form. Each gets a SubCollectionEvidenceHelper under its relation name, or the first alias
   * path when unnamed. With addAliases it is also stored under every alias path and the evidence
   * path. Extra relations follow under their collection names when those are still free.
   */
  public final Map<String, Evidence> getRelations(RequestArgs requestArgs, WSValueObject parent, boolean addAliases, WSValueObjectBL voBL) throws WSDaoLocalizedException {
    LOG.debug("getRelations(requestArgs={}, parent={}, addAliases={}, voBL={})", requestArgs, parent, addAliases, voBL);
    Map<String, Evidence> evMap = new HashMap<String, Evidence>();
    // A mutable copy, so that modifyVisibleRelations can append to it.
    ArrayList<WSRelation> visibleRelations = new ArrayList<>(Arrays.asList(voBL.getVisibleRelations()));
    modifyVisibleRelations(visibleRelations, voBL);
    for (WSRelation relation : visibleRelations) {
      int subFormId = relation.getFormId();
      EvidenceType evType = ((CompanyContextImpl) getCompanyContext()).getEvidenceTypeForVoBL(voBL.getVoBL(subFormId));
      // Relations whose form maps to no evidence type, or which the user cannot read, are left
      // out.
      if (evType != null && baseService.getProject().hasReadPrivilege(subFormId)) {
        String relationName = relation.getRelationOrCollectionName();
        // An unnamed relation uses the first alias path of its evidence type.
        if (relationName == null) {
          relationName = evType.getAliasPaths()[0];
        } else {
          // aliased-relation-name
          Set<XmlAliases.Alias> aliases = XmlAliases.aliasesFor(voBL.getVoClass(), relationName);
          // Only the first alias is considered, and a deprecated one keeps the original name.
          XmlAliases.Alias firstAlias = aliases.isEmpty() ? null : aliases.iterator().next();
          if (firstAlias != null && !firstAlias.isDeprecated()) {
            relationName = firstAlias.getName();
          }
        }

        String fkPropName = relation.getFkPropName();
        WSValueObjectBL subVoBL = voBL.getVoBL(subFormId);
        if (subVoBL instanceof PolDoklBLImpl && "doklad".equals(fkPropName)) {
          // hack for PolDokl, this relation has two keys, which property should be used for parent key?
          fkPropName = ((PolDoklBLImpl) subVoBL).getDokladProperty();
        }

        // Each helper is bound to the parent record and the foreign-key property that links
        // sub-records to it.
        SubCollectionEvidenceHelper sch = new SubCollectionEvidenceHelper(companyContext, subFormId,
                evType, parent, fkPropName, relationName);
        // Alias and path keys allow lookup by any of the evidence's names; a later relation with
        // the same key replaces an earlier one.
        if (addAliases) {
          for (String aliasPath : evType.getAliasPaths()) {
            evMap.put(aliasPath, sch);
          }
          evMap.put(evType.getPath(), sch);
        }
        // The relation name is always a key, with or without aliases.
        evMap.put(relationName, sch);
      }
    }
    // Extra relations never replace a visible relation of the same name, and their helpers are
    // created only when added.
    Map<WSRelation, EvidenceFactory> extraRelations = getExtraRelations(requestArgs, voBL, parent);
    for (WSRelation relInfo : extraRelations.keySet()) {
      String relationName = relInfo.getCollectionName();
      if (!evMap.containsKey(relationName)) {
        evMap.put(relationName, extraRelations.get(relInfo).getEvidence());
      }
    }

    return evMap;
  }

  /**
   * Adds, in this order, attachments, udalosti, the document linkages vazby and vazebni-doklady,
   * user linkages and, for BankaPokladnaEvidenceHelper, the two payment linkage sub-evidences,
   * each only when its check passes. The LinkedHashMap keeps this order. parent may be null, as in
   * describeItem, since helpers are built only when getEvidence is called.
   */
  protected Map<WSRelation, EvidenceFactory> getExtraRelations(RequestArgs requestArgs, final WSValueObjectBL voBL, final WSValueObject parent) {
    Map<WSRelation, EvidenceFactory> relations = new LinkedHashMap<WSRelation, EvidenceFactory>();
    // The attachment form id and the back-reference property both come from the BL.
    if (hasAttachments(voBL)) {
      int formId = ((PrilohableBL) voBL).getPrilohyFormId();
      String fkPropName = ((PrilohaBLImpl) voBL.getVoBL(formId)).getPropertyPrilohaFor(voBL.getVoClass());
      String collectionName = "prilohy";
      relations.put(new WSRelation(formId, collectionName, fkPropName),
              new EvidenceFactory() {
                @Override
                public Evidence getEvidence() {
                  return new AttachmentEvidenceHelper(companyContext, parent, (PrilohableBL) voBL, EvidenceHelper.this);
                }
              });
    }
    // Udalosti use form 4010 and the property that links them to the master VO class.
    if (hasUdalosti(voBL)) {
      int formId = 4010;
      String fkPropName = ((AdrUdalostBLImpl) voBL.getVoBL(formId)).getPropertyUdalostFor(voBL.getMasterVoClass());
      String collectionName = "udalosti";
      relations.put(new WSRelation(formId, collectionName, fkPropName),
              new EvidenceFactory() {
                @Override
                public Evidence getEvidence() {
                  return new UdalostObjektuEvidenceHelper(companyContext, parent, (UdalostableBL) voBL, EvidenceHelper.this);
                }
              });
    }
    // Document linkages have no foreign-key property; both sub-evidences use the parent as Doklad.
    if (hasDocumentLinkages(voBL, requestArgs)) {
      String fkPropName = "";
      relations.put(new WSRelation(30003, "vazby", fkPropName),
              new EvidenceFactory() {
                @Override
                public Evidence getEvidence() {
                  return new VazbaEvidenceHelper(companyContext, (Doklad) parent, getEvidenceType());
                }
              });
      relations.put(new WSRelation(24090, "vazebni-doklady", fkPropName),
              new EvidenceFactory() {
                @Override
                public Evidence getEvidence() {
                  return new VazebniDokladEvidenceHelper(companyContext, (Doklad) parent, getEvidenceType());
                }
              });
    }
    // User linkages use form 30028 and no foreign-key property.
    if (hasUserLinkages(voBL)) {
      int formId = 30028;
      String fkPropName = "";
      String collectionName = "uzivatelske-vazby";
      relations.put(new WSRelation(formId, collectionName, fkPropName),
              new EvidenceFactory() {
                @Override
                public Evidence getEvidence() {
                  return new UzivVazbaEvidenceHelper(companyContext, parent, getEvidenceType());
                }
              });
    }
    // Both payment sub-evidences use form 30015; the boolean selects documents still to be paid
    // (true) or all of them (false).
    if (this instanceof BankaPokladnaEvidenceHelper) {
      // payment linkage sub-evidences: documents still to be paid, and all of them
      relations.put(new WSRelation(30015, RelationsConstants.DOKLADY_K_UHRADE), () -> new VazbyUhradEvidenceHelper(companyContext, parent, getEvidenceType(), true));
      relations.put(new WSRelation(30015, RelationsConstants.DOKLADY_K_UHRADE_VSE), () -> new VazbyUhradEvidenceHelper(companyContext, parent, getEvidenceType(), false));
    }
    // An empty map means no extra relations for this BL.
    return relations;
  }

  /**
   * Read privilege on form 1029 or on the BL's own attachment form is enough.
   */
  private boolean hasAttachments(WSValueObjectBL voBL) {
    return voBL instanceof PrilohableBL &&
            (baseService.getProject().hasReadPrivilege(1029) || baseService.getProject().hasReadPrivilege(((PrilohableBL) voBL).getPrilohyFormId()));
  }

  /**
   * The cast requires this helper to implement DokladEvidence whenever the BL is a DokladBL.
   */
  private boolean hasDocumentLinkages(WSValueObjectBL voBL, RequestArgs requestArgs) {
    return voBL instanceof DokladBL &&
            ((DokladEvidence)this).getCanVazby(requestArgs);
  }

  /**
   * Needs a user-relations resource key on the BL and read privilege on form 30028.
   */
  private boolean hasUserLinkages(WSValueObjectBL voBL) {
    return voBL.getUserRelationsResourceKey() != null &&
            baseService.getProject().hasReadPrivilege(30028);
  }

  private boolean hasUdalosti(WSValueObjectBL voBL) {
    return voBL instanceof UdalostableBL &&
            baseService.getProject().hasReadPrivilege(4010);
  }


  /**
   * With GDPR enabled on a UcelableBL, a 'ucely' relation to form 66001 is appended, linked by the
   * UcelBLImpl's primary external-id property for this VO class.
   */
  protected void modifyVisibleRelations(List<WSRelation> relations, WSValueObjectBL voBL) throws WSDaoLocalizedException {
    if (voBL instanceof UcelableBL && ((UcelableBL) voBL).isUcelableAndGdprEnabled()) {
      UcelableBL ucelableBL = (UcelableBL) voBL;
      UcelBLImpl ucelBl = (UcelBLImpl) voBL.getVoBL(ucelableBL.getUcelFormId());
      relations.add(new WSRelation(66001, "ucely", ucelBl.getPrimaryExternalIdPropertyName(voBL.getVoClass())));
    }
  }

  @Override
  public String getSubEvidenceCollectionName() throws WSBusinessException {
    return "";
  }

  /**
   * Uses addAliases false, so each relation appears under its relation name only.
   */
  @Override
  public Collection<Evidence> getSubEvidences(RequestArgs requestArgs, Object parent) throws WSDaoLocalizedException {
    return getRelations(requestArgs, (WSValueObject) parent, false).values();
  }

  /**
   * INDIVIDUALNI_CENIK and the names DotazEvidenceHelper recognises get dedicated helpers; any
   * other name is looked up among the relations including alias keys, and an unknown name gives
   * null.
   */
  public Evidence getSubEvidence(RequestArgs requestArgs, SubEvidenceParams subEvidenceParams) throws WSBusinessException {
    LOG.debug("getSubEvidence(requestArgs={}, subEvidenceParams={})", requestArgs, subEvidenceParams);
    Object parent = subEvidenceParams.getParent();
    String subEvidenceName = subEvidenceParams.getSubEvidenceName();
    if (EvidenceType.INDIVIDUALNI_CENIK.getPath().equals(subEvidenceName)) {
      return CenyViewEvidenceHelper.createSubEvidence(companyContext, subEvidenceParams);
    } else if (DotazEvidenceHelper.isDotazZmeny(subEvidenceName)) {
      return DotazEvidenceHelper.createSubEvidence(companyContext, requestArgs, subEvidenceParams);
    } else {
      return getRelations(requestArgs, (WSValueObject) parent, true).get(subEvidenceName);
    }
  }

  /**
   * Without read privilege the list is empty. new requires create privilege and no new
   * prohibition, and copy additionally needs no copy prohibition. edit and delete need the
   * matching privilege for the instance and no prohibition. The BL's own action descriptors are
   * appended last.
   */
  public Collection<ActionDescriptor> getActions(RequestArgs requestArgs, Object instance) throws WSBusinessException {
    LOG.debug("getActions(requestArgs={}, instance={})", requestArgs, instance);
    WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
    // NO_PRIVILEGE
    Collection<ActionDescriptor> actions = new ArrayList<ActionDescriptor>();
    // Without read privilege not even the BL's own actions are listed.
    if (!voBL.getProject().hasReadPrivilege(formId))
      return actions;

    // Copy is offered only inside the new branch, so it also needs create privilege and no new
    // prohibition.
    if (voBL.getProject().hasCreatePrivilege(formId)) {
      if (!newProhibited()) {
        actions.add(createNewActionDesc(voBL.getBundle()));
        if (!copyProhibited()) {
          actions.add(createCopyActionDesc((WSValueObject)instance, voBL.getBundle()));
        }
      }
    }
    if (voBL.getProject().hasUpdatePrivilege(formId, (WSValueObject) instance)) {
      if (!editProhibited())
        actions.add(createEditActionDesc(voBL.getBundle()));
    }
    if (voBL.getProject().hasDeletePrivilege(formId, (WSValueObject) instance)) {
      if (!deleteProhibited())
        actions.add(createDeleteActionDesc(voBL.getBundle()));
    }

    // VO actions
    actions.addAll(voBL.getActionDescriptors((WSValueObject) instance));

    return actions;
  }

  protected ActionDescriptor createNewActionDesc(WSBundle bundle) {
    String title = bundle.getTitle(1, "add", true);
    return new ActionDescriptor("new", title, ActionMakesSense.ONLY_WITHOUT_INSTANCE_AND_NOT_IN_CREATE, false, ActionDescriptorIsService.NO);
  }

  /**
   * The copy URL is ';copy=<id>', e.g. ';copy=12', or ';copy=' without an instance, relative to
   * the list prefix.
   */
  protected ActionDescriptor createCopyActionDesc(WSValueObject instance, WSBundle bundle) {
    String title = bundle.getTitle(1, "newWithCopy", true);
    return new ActionDescriptor("copy", title, ActionMakesSense.ONLY_WITH_INSTANCE_AND_NOT_IN_EDIT, false, ActionDescriptorIsService.ON_MOBILE).
            withOwnUrl(";copy=" + (instance != null ? instance.getId() : "")).
            withOwnPrefix(ActionDescriptor.Prefix.LIST);
  }

  protected ActionDescriptor createEditActionDesc(WSBundle bundle) {
    String title = bundle.getTitle(1, "edit", true);
    return new ActionDescriptor("edit", title, ActionMakesSense.ONLY_WITH_INSTANCE_AND_NOT_IN_EDIT, false, ActionDescriptorIsService.NO);
  }

  protected ActionDescriptor createDeleteActionDesc(WSBundle bundle) {
    String title = bundle.getTitle(1, "delete", true);
    return new ActionDescriptor("delete", title, ActionMakesSense.ONLY_WITH_INSTANCE, false, ActionDescriptorIsService.NO);
  }

  /**
   * An id requires update privilege on the existing record, while no id requires create privilege.
   * The named task is performed when the BL knows it, and nothing is done otherwise. Always
   * returns null.
   */
  public Object processAction(RequestArgs requestArgs, String actionName, Long id, DataType dataType) throws WSBusinessException {
    LOG.debug("processAction(requestArgs={}, actionName={}, id={}, dataType={})", requestArgs, actionName, id, dataType);
    WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
    WSValueObject vo = null;
    // With an id the record is loaded through findByPk and must exist before the privilege check.
    if (id != null) {
      vo = voBL.findByPk(id.intValue());
      if (vo == null) {
        throw new WSObjectNotFoundException(id, voBL.getVoClassName());
      }
      if (!voBL.getProject().hasUpdatePrivilege(formId, vo)) {
        throw new WSAccessDeniedException();
      }
    } else {
      if (!voBL.getProject().hasCreatePrivilege(formId)) {
        throw new WSAccessDeniedException();
      }
    }
    // The BL decides which task belongs to the action name and record.
    ActionTask<WSValueObject> actionTask = voBL.getActionTask(actionName, vo);
    if (actionTask != null) {
      actionTask.perform(vo);
    }
    return null;
  }

  public boolean supportPaging(RequestArgs requestArgs) throws WSBusinessException {
    return true;
  }

  /**
   * Reads one page inside a business task without a named filter, without paging eviction and
   * without applying request filters; offset and limit are passed through as given.
   */
  @Override
  public List<? extends WSIdable> list(RequestArgs requestArgs, Long offset, Long limit) throws WSBusinessException {
    LOG.debug("list(requestArgs={}, offset={}, limit={})", requestArgs, offset, limit);
    final WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());
    return logika.doBusinessTask(new WSBusinessTxTask<List<WSValueObject>>() {
      @Override
      public List<WSValueObject> execute() throws WSBusinessException, WSDaoException {
        List<WSValueObject> list = new ArrayList<WSValueObject>();
        // The iterator is drained into a list inside the task.
        Iterator<? extends WSValueObject> iter = listInternal(logika, null, false, offset, limit);
        while (iter.hasNext()) list.add(iter.next());
        return list;
      }
    });
  }

  /**
   * Builds fresh prepared filter groups, clears every selection and, for each group named in
   * quickFilters with a non-empty value, selects the item with that value. E.g. {g: x} selects
   * item x of group g; names matching no group are ignored.
   */
  protected WSFilterGroups getFilterGroupsInternal(RequestArgs requestArgs, Map<String, String> quickFilters) throws WSBusinessException {
    WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());
    WSFilterGroups groups = logika.createPreparedFilters();
    for (WSFilterGroup<?> group : groups.getAll()) {
      // Clearing first makes sure that only the requested items end up selected.
      group.setSelectedItem(null);
      if (quickFilters != null) {
        if (quickFilters.containsKey(group.getName())) {
          String filterValue = quickFilters.get(group.getName());
          if (filterValue != null && !filterValue.isEmpty()) {
            WSFilterObject selectedItem = group.getItem(filterValue);
            group.setSelectedItem(selectedItem);
          }
        }
      }
    }
    return groups;
  }

  public List<? extends EvidenceFilterGroup> getFilterGroups(RequestArgs requestArgs, Map<String, String> quickFilters) throws WSBusinessException {
    return getFilterGroupsInternal(requestArgs, quickFilters).getAll();
  }

  /**
   * Returns a new default exporter for the BL's form id on each call.
   */
  @Override
  public XmlExporter getExporter(RequestArgs requestArgs) throws WSBusinessException {
    WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());
    return ExporterFactory.createXmlExporter(logika.getFormInfo().getId(), logika.getProject(), null);
  }


    /**
     * Vrati automaticky vygenerovane informace potrebne k zobrazeni inputu pro zadani parametru
     *
     * @param aValueObject VO zaznamu pokud je evidence v editacnim rezimu, null v rezimu vytvareni noveho zaznamu
     * @return objekt urcujici viditelnost, properties a hodnoty polozek formulare
     */
    public Map<String, EditInfo> getEditInfo(RequestArgs requestArgs, Object aValueObject) throws WSBusinessException {
        LOG.debug("getEditInfo(requestArgs={}, aValueObject={})", requestArgs, aValueObject);
        Map<String, EditInfo> result = new HashMap<>();
        // Input that is not a value object, including null, yields an empty map.
        if (aValueObject instanceof WSValueObject) {
            WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
            // A view VO is converted to its master VO before accessibility and values are read.
            WSValueObject valueObject = (aValueObject instanceof WSViewVo) ? voBL.convertToVo((WSViewVo) aValueObject) : (WSValueObject) aValueObject;
            XmlExporter exporter = ExporterFactory.createXmlExporter(voBL.getFormInfo().getId(), voBL.getProject(), null);
            // Accessibility is computed once for the master VO and reused for every property.
            WSBeanAccessibility accessibility = voBL.createAccessibilityManager(valueObject).getMasterVoAccessibility();
            for (String propertyName : exporter.getExportedPropertiesList(ListParameters.Info.full, voBL, true)) {
                WSValSetting valSetting = voBL.getValidationSetting(propertyName);
                // Properties without validation settings, or for which no edit info is built, are
                // left out of the map.
                if (valSetting != null) {
                    Object propertyValue = valueObject.containsProperty(propertyName) ? valueObject.getValue(propertyName) : null;
                    EditInfo ei = buildPropEditInfo(exporter, valueObject, voBL, accessibility, propertyName, valSetting, propertyValue);
                    if (ei != null) {
                        result.put(propertyName, ei);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Hook for subclasses; the default lets the exporter fill in the edit info.
     */
    protected EditInfo buildPropEditInfo(XmlExporter exporter, WSValueObject valueObject, WSValueObjectBL voBl, WSBeanAccessibility accessibility, String propertyName, WSValSetting valSetting, Object propertyValue) throws WSBusinessException {

        return exporter.fillInEditInfo(propertyName, accessibility, valSetting, voBl, valueObject, propertyValue);
    }

    /**
     * API v2 never prohibits creation. Otherwise UZIVATELE is prohibited when user creation is
     * disabled, and six fixed evidence types always are.
     */
    public boolean newProhibited() {
        if (ApiHelper.isV2()) {
            return false;
        }
        if (evidenceType == EvidenceType.UZIVATELE && !EnabledAuthAbilities.createUser()) {
            return true;
        }
        return evidenceType.equals(EvidenceType.NASTAVENI)
          || evidenceType.equals(EvidenceType.PSC)
          || evidenceType.equals(EvidenceType.CLENENI_DPH)
          || evidenceType.equals(EvidenceType.UCETNI_OSNOVA)
          || evidenceType.equals(EvidenceType.PRODEJKA)
          || evidenceType.equals(EvidenceType.EET_KOMUNIKACE);
    }

    /**
     * API v2 never prohibits copying. Otherwise everything newProhibited forbids, plus OSOBA,
     * PRACOVNI_POMER, OSOBA_BLIZKA, OSOBA_BLIZKA_HLAV and DITE.
     */
    public boolean copyProhibited() {
        if (ApiHelper.isV2()) {
            return false;
        }
        return newProhibited()
          || evidenceType.equals(EvidenceType.OSOBA)
          || evidenceType.equals(EvidenceType.PRACOVNI_POMER)
          || evidenceType.equals(EvidenceType.OSOBA_BLIZKA)
          || evidenceType.equals(EvidenceType.OSOBA_BLIZKA_HLAV)
          || evidenceType.equals(EvidenceType.DITE);
    }

    /**
     * API v2 never prohibits editing; otherwise six fixed evidence types are read-only here.
     */
    public boolean editProhibited() {
        if (ApiHelper.isV2()) {
            return false;
        }
        return evidenceType.equals(EvidenceType.PSC)
          || evidenceType.equals(EvidenceType.CLENENI_DPH)
          || evidenceType.equals(EvidenceType.UCETNI_OSNOVA)
          || evidenceType.equals(EvidenceType.PRODEJKA)
          || evidenceType.equals(EvidenceType.JMHZ_PODANI_HLAV)
          || evidenceType.equals(EvidenceType.JMHZ_PODANI_POLOZKA);
    }

    /**
     * Import status DISALLOWED prohibits deletion even in API v2, because it is checked before the
     * v2 shortcut. After that UZIVATELE depends on the delete-user ability, and seven fixed types
     * are always prohibited.
     */
    public boolean deleteProhibited() {
        if (EvidenceTypeMapping.getImportStatus(evidenceType) == ImportStatus.DISALLOWED) {
            return true;
        }
        if (ApiHelper.isV2()) {
            return false;
        }
        if (evidenceType == EvidenceType.UZIVATELE && !EnabledAuthAbilities.deleteUser()) {
            return true;
        }
        return evidenceType.equals(EvidenceType.NASTAVENI)
          || evidenceType.equals(EvidenceType.PSC)
          || evidenceType.equals(EvidenceType.UCETNI_OSNOVA)
          || evidenceType.equals(EvidenceType.CLENENI_DPH)
          || evidenceType.equals(EvidenceType.OSOBA)
          || evidenceType.equals(EvidenceType.JMHZ_PODANI_HLAV)
          || evidenceType.equals(EvidenceType.JMHZ_PODANI_POLOZKA);
    }

    /**
     * Combines create privilege on formId with the evidence-level new prohibition.
     */
    public boolean canCreate(RequestArgs requestArgs) {
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        return voBL.getProject().hasCreatePrivilege(formId) && !newProhibited();
    }

    public ObjectTitle getObjectTitle(RequestArgs requestArgs) {
        return null;
    }

    /**
     * Resolves a link bean key through the VazbaTypBLImpl of form 30027 to a form, and then to
     * that form's evidence type.
     */
    public EvidenceType getEvidenceTypeFor(RequestArgs requestArgs, String beanKey) {
        LOG.debug("getEvidenceTypeFor(requestArgs={}, beanKey={})", requestArgs, beanKey);
        WSValueObjectBL<?> masterBl = getVoBL(requestArgs.getRequestContext());
        VazbaTypBLImpl vazbaTypBl = (VazbaTypBLImpl) masterBl.getVoBL(30027);

        VazbaTypBLImpl.VazbaBeanKey vazbaBeanKey = vazbaTypBl.getBeanKey(beanKey);
        WSFormInfo formInfo = vazbaBeanKey.getFormInfo();
        return EvidenceTypeMapping.getEvidenceTypeForVoBL(masterBl.getVoBL(formInfo.getId()));
    }

    /**
     * Builds one action per custom button available for this evidence. Toolbar requests get the
     * raw link template, and other requests a link resolved against the instance. A resolution
     * failure becomes a javascript alert link carrying the message.
     */
    public Collection<ActionDescriptor> getCustomButtons(RequestArgs requestArgs, Object instance, URI originalUri, String companyUrl) throws WSBusinessException {
        WSValueObjectBL masterBl = getVoBL(requestArgs.getRequestContext());
        UctoProject uctoProject = (UctoProject) masterBl.getProject();

        CustomButtonProvider customButtonProvider = getCompanyContext().getCustomButtonProvider();
        List<Map<String, Object>> actionAttrs = ((CustomButtonProviderImpl) customButtonProvider).getAvailableActionsAttrForEvidence(uctoProject, evidenceType, null);

        CustomButtonBLImpl customButtonBL = (CustomButtonBLImpl) masterBl.getVoBL(30032);

        List<ActionDescriptor> actionDescriptors = new ArrayList<>();
        for (Map<String, Object> actionAttr : actionAttrs
          ) {
            String title = (String) actionAttr.get("Name");
            String linkTemplate = (String) actionAttr.get("url");
            String location = (String) actionAttr.get("location");

            // The id is 'cstBtn-' plus the title with non-ASCII characters replaced and whitespace
            // turned into '_', e.g. 'My Button' gives 'cstBtn-My_Button'.
            String actionId = "cstBtn-" + WSFormatUtil.replaceWhiteCharsWithChar(WSFormatUtil.replaceNonAsciiChars(title), '_');
            // location 'list' means the button applies without an instance; any other location
            // needs one.
            ActionMakesSense makesSense = "list".equals(location) ? ActionMakesSense.ONLY_WITHOUT_INSTANCE : ActionMakesSense.ONLY_WITH_INSTANCE;
            String url;
            try {
                // Requests whose path ends with '/toolbars' keep the template unresolved.
                if (originalUri.getPath().endsWith("/toolbars")) {
                    url = linkTemplate;
                } else {
                    url = customButtonBL.resolveLink(linkTemplate, companyUrl, evidenceType.getPath(), originalUri, new WSValueObject[]{(WSValueObject) instance});
                }
            } catch (WSBusinessException e) {
                url = jsAlertLink(e.getMessage());
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                url = jsAlertLink(e.getMessage());
            }

            actionDescriptors.add(new ActionDescriptor(actionId, title, makesSense, true, ActionDescriptorIsService.NO)
              .withOwnUrl(url)
              .withAbsoluteURL(true));
        }
        return actionDescriptors;


    }


    /**
     * Null when this helper has no base service.
     */
    protected WSProject getProject() {
        return baseService != null ? baseService.getProject() : null;
    }


    /**
     * The message is escaped as an ECMAScript string, so quotes cannot end the alert argument,
     * e.g. it's becomes it\'s.
     */
    protected String jsAlertLink(String message) {
        return "javascript:alert('" + StringEscapeUtils.escapeEcmaScript(message) + "')";
    }

    /**
     * Uses a fresh report BL with the given locale and default report parameters.
     */
    protected WSReportDescriptor createReportDescriptor(final List<? extends WSValueObject> data, WSValueObjectBL logika, String langCode) throws WSBusinessException {
        final WSReportImpl reportBL = new WSReportImpl();
        reportBL.setLocaleCode(langCode);
        return createReportDescriptor(data, reportBL, logika, new ReportParameters());
    }

    /**
     * True when an SMTP configuration can be found for the request.
     */
    @Override
    public boolean canSendEmail(RequestArgs requestArgs) {
        return getSmtpConf(requestArgs) != null;
    }

    /**
     * Throws PaymentRequiredException when automatic communication is not supported. Otherwise a
     * missing SMTP configuration, or any failure while looking it up, is rethrown wrapped in a
     * WSBusinessException.
     */
    @Override
    public void canSendAutoEmail(RequestArgs requestArgs) throws WSBusinessException {
        UctoProject project = (UctoProject) getVoBL(requestArgs.getRequestContext()).getProject();
        // The feature check comes first, so an unsupported project never reaches the SMTP lookup.
        if (!project.isAutomatickaKomunikaceSupported()) {
            throw new PaymentRequiredException();
        }
        // The not-found exception thrown inside this try is itself caught and wrapped again by the
        // catch below.
        try {
            SmtpConf smtpConf = getSmtpConf(requestArgs);
            if (smtpConf == null) {
                throw new WSBusinessException(getVoBL(requestArgs.getRequestContext()).getMessage("smtpConfigNotFound", "Nebylo nalezeno nastavení pro SMTP."));
            }
        } catch (Exception e) {
            throw new WSBusinessException(e);
        }
    }

    /**
     * Pro danou spoustenou akci a zakazane soubezne akce vrati jiz bezici kolidujici akci,
     * nebo null, pokud zadna takova nebezi.
     *
     * @param avoidConcurrent akce se kterymi nema byt soubezne spustena stavajici
     */
    protected UserAction blockingQuery(RequestArgs requestArgs, String action, List<String> avoidConcurrent) throws WSBusinessException {
        // The lookup needs the current company's database name from the project.
        WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
        UctoProject project = (UctoProject) voBl.getProject();
        String dbNazev = project.getAktualniFirma().getDbNazev();
        ServerDbConnManager dbConnManager = FlexiContainer.getMainComponent(ServerDbConnManager.class);
        // A separate JDBC connection to that database is used and closed by try-with-resources;
        // SQL errors are wrapped.
        try (Connection jdbcConnection = dbConnManager.getJDBCConnection(dbNazev)) {
            return new WSDatabaseUtil(jdbcConnection).blockingQuery(action, avoidConcurrent);
        } catch (SQLException e) {
            throw new WSBusinessException(e);
        }
    }

    /**
     * Overeni, zda vykonavana akce muze byt spustena bez rizika, ze dojde k pouziti nekonzistentnich dat.
     */
    protected void assertConcurrentQueryCall(RequestArgs requestArgs, String action) throws WSBusinessException {
        // The error names the running action, its user and its start in short date format, and the
        // requested action, both actions localized.
        UserAction queryRunning = blockingQuery(requestArgs, action, avoidConcurrentProcedures);
        if (queryRunning != null) {
            WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
            throw new ConcurrentAccessException(voBl.getMessage("concurrentProcedureRunning", "Aktuálně běžící operace '%p' špuštěná uživatelem %p v %p nedovoluje současně spustit '%p'.", new Object[]{
              localizeAction(queryRunning.getAction(), voBl),
              queryRunning.getUsername(),
              WSFormatUtil.formatToShortDate(queryRunning.getTime()),
              localizeAction(action, voBl)}));
        }
    }

    /**
     * Known action codes map to bundle titles; any other code, or a code whose title is missing,
     * is logged and returned as is.
     */
    private String localizeAction(String actionCode, WSLocalizedBL msgBL) {
        WSLangSetting ls = null;
        if ("POZAD-VYDEJ".equals(actionCode)) {
            ls = msgBL.getBundle().getLangSetting(1, "realizujPozadavky");
        } else if ("PREP-SKL".equals(actionCode)) {
            ls = msgBL.getBundle().getLangSetting(5, "opravSklad");
        } else if ("PREP-OBRATY".equals(actionCode)) {
            ls = msgBL.getBundle().getLangSetting(5, "nastrojePrepocet");
        } else if ("PREP-DAN-EVID".equals(actionCode)) {
            ls = msgBL.getBundle().getLangSetting(5, "nastrojePrepocetDe");
        } else if ("PREP-REAL".equals(actionCode)) {
            ls = msgBL.getBundle().getLangSetting(1, "obchodRefreshRealizovatelnost");
        }
        // A found language setting supplies its title; null means no localization for the code.
        if (ls != null) {
            return ls.getTitle();
        } else {
            LOG.warn("Chybejici lokalizace pro akci: " + actionCode);
            return actionCode;
        }
    }

    /**
     * The user's own non-blank email wins, the SMTP default sender comes next, and null is
     * returned when neither exists.
     */
    public String emailUzivatele(RequestArgs requestArgs) {
        WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
        UctoProject project = (UctoProject) voBl.getProject();
        if (project.getUzivatel() != null && !WSValidationUtil.isBlank(project.getUzivatel().getEmail())) {
            return project.getUzivatel().getEmail();
        }
        SmtpConf conf = getSmtpConf(requestArgs);
        return conf != null ? conf.getDefaultFrom() : null;
    }

    /**
     * A blank address counts as undefined and raises a localized error.
     */
    public String emailUzivateleFailIfNotDefined(RequestArgs requestArgs) throws WSBusinessException {
        String emailUzivatele = emailUzivatele(requestArgs);
        if (WSValidationUtil.isBlank(emailUzivatele)) {
            WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
            throw new WSBusinessException(voBl.getMessage("mailDefaultFromNotFound", "Výchozí emailová adresa není definována v nastavení uživatele ani v nastavení SMTP serveru."));
        }
        return emailUzivatele;
    }

    /**
     * The text comes from MailUtil for the single document with an empty parameter map.
     */
    @Override
    public String vychoziObsah(WSIdable dokladIdable, RequestArgs requestArgs) throws WSBusinessException {
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        return new MailUtil().prepareMailData(voBL, null, Collections.singletonList((WSValueObject) dokladIdable), Collections.emptyMap(), 1).getContentText();
    }


    /**
     * The BL's secondary filters are replaced only when parsing produced at least one filter;
     * otherwise they stay as they are.
     */
    void addFilterToBL(String filter, WSValueObjectBL bl, RequestArgs requestArgs, Request request, UriInfo ui) throws WSBusinessException {
        ArrayList<WSFilters.WSFilter> wsfilters = parseFilter(filter, bl, requestArgs, request, ui);
        if (!wsfilters.isEmpty()) {
            bl.setSecondaryFilters(wsfilters);
        }
    }

    /**
     * The filter text is tried first against the FILTER pattern, whose first group is parsed as
     * WQL. With a request and UriInfo it is then tried as an instance id through
     * getInstanceObjectId, which becomes an 'id equals' filter. Quick filters from the query's
     * 'filter' map are appended. Any id result that is neither a String nor a Number throws
     * IllegalStateException.
     */
    ArrayList<WSFilters.WSFilter> parseFilter(String filter, WSValueObjectBL bl, RequestArgs requestArgs, Request request, UriInfo ui) throws WSBusinessException {
        ArrayList<WSFilters.WSFilter> wsfilters = new ArrayList<>();
        if (filter != null) {
            Object o = null;
            Matcher m = EvidenceResource.FILTER.matcher(filter);
            // find() accepts a match anywhere in the text, not only over the whole text.
            if (m.find()) {
                o = Wql.toFilter(m.group(1), WqlEnvironment.from(bl));
            }
            // The id route is tried only when the pattern produced no filter.
            if (o == null && request != null && ui != null) {
                Object objectId = getInstanceObjectId(filter, request, ui, false, requestArgs);
                if (objectId != null) {
                    long id;
                    if (objectId instanceof String) {
                        // String ids are parsed as long, e.g. '42' gives 42.
                        id = Long.parseLong((String) objectId);
                    } else if (objectId instanceof Number) {
                        id = ((Number) objectId).longValue();
                    } else {
                        throw new IllegalStateException("Neocekavany format instanceObjectId: " + objectId);
                    }
                    o = new WSFilters.SimpleFilter("id", WSQueryConstants.FilterType.EQUALS, id);
                }
            }
            if (o != null) {
                ((ArrayList) wsfilters).add(o);
            }
        }
        // Quick filters come from the query string only when UriInfo is present.
        Map<String, String> quickFilters = new HashMap<>();
        if (ui != null) {
            quickFilters.putAll(ActionTool.getMap(ui, "filter"));
        }
        if (!quickFilters.isEmpty()) {
            WSFilterGroups fg = getFilterGroupsInternal(requestArgs, quickFilters);
            WSFilters.WSFilter wsfilter = fg.generateFilter();
            if (wsfilter != null) {
                wsfilters.add(wsfilter);
            }
        }
        return wsfilters;
    }

    /**
     * Looks up each parameter with the import lookup rules in the BL of form formId, with
     * paramName naming the id parameter. Any parameter that is not found throws, so the result
     * holds one object per parameter, in input order.
     */
    public <T extends WSValueObject> List<T> findObjectsLikeImport(int formId, String paramName, List<String> params, RequestContext requestContext) throws WSBusinessException {
        List<T> vos = new ArrayList<>();
        WSValueObjectBL voBL = getVoBL(requestContext);
        WSValueObjectBL voVoBl = voBL.getVoBL(formId);
        // One lookup object is reused for all parameters.
        FindObjectLikeImport<T> foli = new FindObjectLikeImport(voVoBl).withIdParamName(paramName).throwExceptionIfNotFound();
        for (String param : params) {
            T vo = foli.forString(param);
            vos.add(vo);
        }
        return vos;
    }

    /**
     * Whitespace-only values count as missing, e.g. '  ' throws.
     */
    public void checkNotNull(String value, String name) throws MissingParameterException {
        if (WSStringUtils.trimToNull(value) == null) {
            throw new MissingParameterException(name);
        }
    }

    /**
     * Spusti akci v ramci ucetniho obdobi daneho kodem, bez kodu v obdobi nejblizsim k aktualnimu datu.
     */
    public <L extends WSValueObjectBL<?>, R> R runActionInUcetniObdobi(String ucetniObdobiKod, L logika, FunctionWithWSBusinessException<L, R> action) throws WSBusinessException {
        // The BL of form 1005 chooses the UcetniObdobi, which the overload below then uses.
        UcetniObdobiBLImpl ucetniObdobiBL = (UcetniObdobiBLImpl) logika.getVoBL(1005);
        return runActionInUcetniObdobi(chooseUcetniObdobi(ucetniObdobiKod, ucetniObdobiBL), logika, action);
    }

    /**
     * Spusti akci v ramci daneho ucetniho obdobi.
     */
    public <L extends WSValueObjectBL<?>, R> R runActionInUcetniObdobi(UcetniObdobi ucetniObdobi, L logika, FunctionWithWSBusinessException<L, R> action) throws WSBusinessException {
        UctoProject project = (UctoProject) logika.getProject();
        // A separate service is needed only when an UcetniObdobi is given and differs from the
        // project's current one, ignoring version; a null value or the same one runs the action on
        // the given BL.
        final boolean initNewService = ucetniObdobi != null && !UcetniObdobi.equalsIgnoreVersion(ucetniObdobi, project.getUcetniObdobi());
        if (initNewService) {
            // The project is cloned so that the current project's UcetniObdobi stays unchanged.
            UctoProject newProject = project.clone();
            newProject.setUcetniObdobi(ucetniObdobi);
            // sluzba pro jine ucetni obdobi se po provedeni akce uzavre
            try (WSBaseService newService = new WSBaseService(logika.getFormInfo().getId(), null, newProject)) {
                // The action receives the new service's master BL, cast to L, so L must match the
                // master BL type for this form id.
                return action.apply((L) newService.getMasterVoBL());
            }
        } else {
            return action.apply(logika);
        }
    }

    /**
     * vybere ucetni obdobi dle kodu, bez kodu ucetni obdobi nejblizsi k aktualnimu datu
     */
    public UcetniObdobi chooseUcetniObdobi(String ucetniObdobi, UcetniObdobiBLImpl ucetniObdobiBL) throws WSBusinessException {
        // A null code takes the UcetniObdobi nearest to the current calendar date.
        if (ucetniObdobi == null) {
            return ucetniObdobiBL.findNejblizsiUcetniObdobiKDatu(Calendar.getInstance());
        }

        // A non-null code must resolve: the lookup throws when nothing matches, and requireNonNull
        // covers a null result with the message for the required parameter.
        UcetniObdobi uo = ((FindObjectLikeImport<UcetniObdobi>) new FindObjectLikeImport(ucetniObdobiBL).withDefaultAsCode().throwExceptionIfNotFound()).forString(ucetniObdobi);
        Objects.requireNonNull(uo, "Povinny parameter: ucetniObdobi");
        return uo;
    }}
