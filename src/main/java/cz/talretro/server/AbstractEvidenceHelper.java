/*
 * Serves one record type ("evidence") over the web API by driving the value-object business layer
 * (BL) that getVoBL returns for the current request context. Lists, single items, copies, imports,
 * deletes, property descriptions and related sub-evidences all follow the same path. Each request
 * first resolves the BL, then checks project privileges for formId together with the fixed
 * new/copy/edit/delete prohibitions of the evidence type. It then hands the rows to the writer or
 * generator that matches the requested DataType: XML/JSON writers, PDF reports, EDI, RSS,
 * iCalendar, vCard or ISDOC. Ordering and filters are pushed onto the BL as state before rows are
 * pulled through a paging iterator, so the order of those calls matters. Subclasses can change
 * behaviour through overridable hooks such as getListFilters, getCollectionPropertyNames,
 * modifyVisibleRelations and buildPropEditInfo.
 */
package cz.talretro.server;

import com.sun.jersey.api.NotFoundException;

import cz.talretro.api.ActionDescriptor;
import cz.talretro.api.ActionDescriptor.Prefix;
import cz.talretro.api.ActionDescriptorIsService;
import cz.talretro.api.ActionMakesSense;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.CustomButtonProvider;
import cz.talretro.api.CustomDetail;
import cz.talretro.api.DataType;
import cz.talretro.api.DetailParameters;
import cz.talretro.api.DokladEvidence;
import cz.talretro.api.EditInfo;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceFilterGroup;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.EvidenceTypeTree;
import cz.talretro.api.FileResult;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportStats;
import cz.talretro.api.ImportStatus;
import cz.talretro.api.JavaScriptContentWrapper;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ListParameters.AddonInfo;
import cz.talretro.api.ListParameters.Info;
import cz.talretro.api.ListParameters.InfoMode;
import cz.talretro.api.LokCisDescriptor;
import cz.talretro.api.ObjectTitle;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.PdfParameters;
import cz.talretro.api.PropertyDescriptor;
import cz.talretro.api.PropertyDescriptor.PropertyType;
import cz.talretro.api.PropertyDescriptorDeveloper;
import cz.talretro.api.ReportDescriptor;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SubEvidenceParams;
import cz.talretro.api.WSNamedFilterDescriptor;
import cz.talretro.api.WorkflowDescriptor;
import cz.talretro.api.XmlContentWrapper;
import cz.talretro.api.XmlParameters;
import cz.talretro.client.TalreTroClient;
import cz.talretro.config.WSBundle;
import cz.talretro.config.WSConfig;
import cz.talretro.config.WSLangSetting;
import cz.talretro.config.WSValSetting;
import cz.talretro.custombutton.CustomButtonProviderImpl;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.WSDaoRTException;
import cz.talretro.dao.WSNamedFilter;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSOrder;
import cz.talretro.exportimport.ImportContext;
import cz.talretro.exportimport.ImportResultWriter;
import cz.talretro.exportimport.PagingIterator;
import cz.talretro.exportimport.RelationHandler;
import cz.talretro.exportimport.XmlAliases;
import cz.talretro.exportimport.XmlAliases.Alias;
import cz.talretro.exportimport.XmlExporter;
import cz.talretro.exportimport.XmlImporter;
import cz.talretro.io.ByteArrayIfExceedFileOutputStream;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.net.server.HttpCurrentRequest;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.authn.AuthnHelper;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.reports.PdfSigner;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.server.changes.ChangesHelperImpl;
import cz.talretro.server.filter.ParseException;
import cz.talretro.server.filter.QueryParser;
import cz.talretro.service.ActionTask;
import cz.talretro.service.EnabledAuthAbilities;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.PrilohableBL;
import cz.talretro.service.UctoBundleAccessorImpl;
import cz.talretro.service.UctoProject;
import cz.talretro.service.UdalostableBL;
import cz.talretro.service.UnsupportedOutputFormatException;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBeanAccessibility;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSBusinessRTException;
import cz.talretro.service.WSBusinessTxTask;
import cz.talretro.service.WSFilterGroup;
import cz.talretro.service.WSFilterGroups;
import cz.talretro.service.WSFilterObject;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.ZamekException;
import cz.talretro.service.dok.DokladBL;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.service.dok.impl.IsDocHelper;
import cz.talretro.service.dok.impl.PolDoklBLImpl;
import cz.talretro.service.edi.EDIException;
import cz.talretro.service.edi.EDIExporter;
import cz.talretro.service.edi.EDIImporter;
import cz.talretro.service.exporter.ExporterFactory;
import cz.talretro.service.exporter.ICalendarExport;
import cz.talretro.service.exporter.RSSExporter;
import cz.talretro.service.exporter.VCardExport;
import cz.talretro.server.MultiEvidenceTypeProcessor;
import cz.talretro.service.impl.WSLokCiselnikBLImpl;
import cz.talretro.service.impl.WSReportAdapterImpl;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.impl.WSViewBLImpl;
import cz.talretro.service.importer.BatchImportHelper;
import cz.talretro.service.importer.EmptyImportContext;
import cz.talretro.service.importer.ImporterFactory;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.service.w.impl.CertificateHelper;
import cz.talretro.service.w.impl.CustomButtonBLImpl;
import cz.talretro.service.w.impl.OsCertBLImpl;
import cz.talretro.service.w.impl.UzivatelBLImpl;
import cz.talretro.service.w.impl.VazbaTypBLImpl;
import cz.talretro.service.w.impl.ZamekBLImpl;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.IncludePathMatcherImpl;
import cz.talretro.stapler.export.JSONDataWriter;
import cz.talretro.stapler.export.XMLDataWriter;
import cz.talretro.stapler.export.XmlExportUrlResolver;
import cz.talretro.util.WSClassUtil;
import cz.talretro.util.WSFileUtil;
import cz.talretro.util.WSFilterLocalizator;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.util.WSToXml;
import cz.talretro.util.WSUtils;
import cz.talretro.util.WSValidationUtil;
import cz.talretro.vo.Dictionary;
import cz.talretro.vo.Klicable;
import cz.talretro.vo.UnknownPropertyException;
import cz.talretro.vo.WSCiselnikAPI;
import cz.talretro.vo.WSColumn;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSLastUpdateable;
import cz.talretro.vo.WSLokCiselnik;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.WSViewVo;
import cz.talretro.vo.WSVoShortCut;
import cz.talretro.vo.Zamekable;
import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.adr.Kontakt;
import cz.talretro.vo.cen.CenikAbstract;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.dok.PolDokl;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.w.Filtr;
import cz.talretro.vo.w.OsCert;
import cz.talretro.vo.w.Uzivatel;
import cz.talretro.vo.w.Xslt;
import cz.talretro.wql.Wql;
import cz.talretro.wql.WqlEnvironment;
import cz.talretro.xml.XSLTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Implementace rozhrani Evidence pomoci WSValueObjectBL
 * @developerDoc -  viz rozhraní 'Evidence'
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractEvidenceHelper extends BaseAbstractEvidenceHelper implements Evidence {
    private static final Logger LOG = Logger.getLogger(AbstractEvidenceHelper.class);
    /**
     * Upper bound on the number of records doGeneratePdf passes to a report; it is compared only
     * when the chosen report's preselected count is null or "1".
     */
    private static final int MAX_VO_PER_REPORT = Integer.MAX_VALUE; 
    
	/**
	 * Fixed evidence type of this helper; it names the files built by the generators, roots the
	 * export/import trees, forms the redirect prefix for external ids and drives all four
	 * prohibition checks.
	 */
	protected final EvidenceType evidenceType;
	/**
	 * Name passed to the XML exporter as its evidence name and used with evidenceType to look this
	 * evidence up again in the company context when resolving external ids.
	 */
	protected final String evidenceName;


    /**
     * @param evidenceName - jmeno evidence
     */
	public AbstractEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
		// The base constructor keeps the company context and the form id; formId is the value
		// every privilege check in this class hands to the project.
		super(companyContext, formId);
		this.evidenceType = evidenceType;
		this.evidenceName = evidenceName;
	}

	

	/**
	 * Returns the client-wide authenticator from a static accessor, not one bound to this company
	 * context.
	 */
	@Override
	public Authenticator getAuthenticator() {
		return TalreTroClient.getAuthenticator();
	}

	@Override
	public CompanyContext getCompanyContext() {
		return companyContext;
	}

	@Override
	public EvidenceType getEvidenceType() {
		return evidenceType;
	}

	/**
	 * The display name is the BL's value-object title in the requester's context.
	 */
	@Override
	public String getName(RequestArgs requestArgs) {
		return getVoBL(requestArgs.getRequestContext()).getVoTitle();
	}

	@Override
	public String getTagName(RequestArgs requestArgs) {
		WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());
		// A throwaway exporter is built for the BL's form and project, with no relation handler,
		// only to ask it for the XML tag name of the bean.
		XmlExporter exporter = ExporterFactory.createXmlExporter(logika.getFormInfo().getId(), logika.getProject(), null);
		return exporter.getBeanTagName(logika);
	}

    @Override
    public EvidenceTypeTree getEvidenceTypeExportTree(RequestArgs requestArgs) {
        RequestContext requestContext = requestArgs.getRequestContext();
        EvidenceType evidenceType = getEvidenceType();
        // The root node is identified by the enum constant name; passing a null exporter tells the
        // recursive builder that it is at the top level and must create its own exporter.
        return buildEvidenceTypeExportTree(evidenceType.name(), evidenceType, (WSValueObjectBLImpl) getVoBL(requestContext), null);
	}

	/**
	 * Builds the export tree depth-first: each node asks its exporter which properties are
	 * exported with full info, keeps those that resolve to a child BL and recurses into them with
	 * the current exporter as parent.
	 */
	private EvidenceTypeTree buildEvidenceTypeExportTree(String rootIdentifier, EvidenceType root, WSValueObjectBLImpl voBL, XmlExporter exporter) {
	    // At the root a form-specific exporter is created; below it a set exporter is derived from
	    // the parent, and when that derivation yields the plain XmlExporter class (not a subclass)
	    // a form-specific exporter replaces it so child properties come from the right exporter.
	    if (exporter == null) {
			exporter = ExporterFactory.createXmlExporter(voBL.getFormInfo().getId(), voBL.getProject(), null);
	    } else {
			exporter = exporter.createSetXmlExporter(voBL);
			if(XmlExporter.class.equals(exporter.getClass())) {
				exporter = ExporterFactory.createXmlExporter(voBL.getFormInfo().getId(), voBL.getProject(), null);
			}
	    }
	    // The items add-on is switched on in this exporter's add-on set before the property list
	    // is built, so the list is computed with items enabled.
	    exporter.getAddonInfo().add(AddonInfo.items);
		List<String> childrenProps = new ArrayList<String>();
    	// The exporter fills the empty list with the property names exported under full info for
    	// this BL; duplicates are possible and are removed next.
    	exporter.modifyExportedPropertiesList(childrenProps, Info.full, voBL);
    	// deduplicate export and keep the original order (LinkedHashSet)
		childrenProps = new ArrayList<String>(new LinkedHashSet<>(childrenProps));
		List<EvidenceTypeTree> children = new ArrayList<EvidenceTypeTree>();
		for(String childProps : childrenProps) {
			// Properties that have no child BL come back null and are skipped, so only nested sets
			// become child nodes.
			final WSValueObjectBLImpl childVoBL = exporter.getVoBLForSet(childProps, voBL);
			if (childVoBL != null) {
				EvidenceType childEvidenceType = EvidenceTypeMapping.getEvidenceTypeForVoBL(childVoBL);
				if(childEvidenceType == null) {
					// Every nested set must map to an evidence type; a missing mapping stops the
					// whole tree build with the path and form id in the message.
					throw new IllegalStateException("neexistuje evidence pro "+root+"/"+childProps+" "+childVoBL.getFormInfo().getId());
				}
				// Recursion ends at sets whose exporter yields no further child BLs; the child
				// identifier is the property name, not the enum name.
				children.add(buildEvidenceTypeExportTree(childProps, childEvidenceType, childVoBL, exporter));
			}
		}
		return new EvidenceTypeTree(rootIdentifier, root, children);
	}

    @Override
    public EvidenceTypeTree getEvidenceTypeImportTree(RequestArgs requestArgs) throws WSBusinessException {
        // Import trees are refused outright for evidences whose import status is DISALLOWED or
        // NOT_DIRECT (see isImportAllowed).
        if (!isImportAllowed()) {
            throw new UnsupportedOperationException("Import evidence "+evidenceType+" neni mozny");
        }
        RequestContext requestContext = requestArgs.getRequestContext();
        EvidenceType evidenceType = getEvidenceType();
        return buildEvidenceTypeImportTree(evidenceType.name(), evidenceType, (WSValueObjectBLImpl) getVoBL(requestContext), null);
    }

    /**
     * Builds the import tree; only the top-level call creates, fills and disposes its own
     * importer, nested calls reuse one derived from the parent.
     */
    private EvidenceTypeTree buildEvidenceTypeImportTree(String rootIdentifier, EvidenceType root, WSValueObjectBLImpl voBL, XmlImporter importer) throws WSBusinessException {
        // True only on the top-level call (importer == null); it controls both whether child
        // properties are listed and whether the importer is disposed at the end.
        boolean disposeImporter = false;
        if (importer == null) {
            importer = ImporterFactory.createXmlImporter(voBL, false, true);
            disposeImporter = true;
        } else {
            // Nested levels derive a set importer for this property from the parent; a plain
            // XmlImporter result is replaced by a form-specific importer created with different
            // flags than the root one.
            importer = importer.createSetXmlImporter(null, rootIdentifier, voBL);
            if (XmlImporter.class.equals(importer.getClass())) {
                importer = ImporterFactory.createXmlImporter(voBL, true, true);
            }
        }
        List<String> childrenProps = new ArrayList<String>();
        // The property list is filled only at the root, so nested calls see an empty list and
        // return leaf nodes; the tree is therefore the root plus its direct importable children.
        if (disposeImporter) {
            importer.modifyImportedPropertiesList(childrenProps);
        }

        List<EvidenceTypeTree> children = new ArrayList<EvidenceTypeTree>();
        {
            for (String childProps : childrenProps) {
                final WSValueObjectBLImpl childVoBL = importer.getVoBLForSet(childProps);
                // Properties without a child BL, and the child whose form id is 1030, are left out
                // of the tree.
                if (childVoBL != null && childVoBL.getFormInfo().getId() != 1030) {
                    EvidenceType childEvidenceType = EvidenceTypeMapping.getEvidenceTypeForVoBL(childVoBL);
                    if (childEvidenceType == null) {
                        throw new IllegalStateException("neexistuje evidence pro "
                                + root + "/" + childProps + " "
                                + childVoBL.getFormInfo().getId());
                    }
                    // Children with status DISALLOWED are dropped, while NOT_DIRECT children stay
                    // in the tree even though isImportAllowed rejects that status at the top.
                    if (ImportStatus.DISALLOWED != EvidenceTypeMapping.getImportStatus(childEvidenceType)) {
                        children.add(buildEvidenceTypeImportTree(childProps, childEvidenceType, childVoBL, importer));
                    }
                }
            }
        }
        // Only the importer created at the root is disposed; derived importers are left to the
        // root's lifecycle.
        if (disposeImporter) {
            importer.dispose();
        }
        return new EvidenceTypeTree(rootIdentifier, root, children);
            
	}
	


	/**
	 * Indikuje, zda je import evidence mozny
	 * @return true pokud je import obecne mozný
	 */
    @Override
	public boolean isImportAllowed() {
		// Any status other than DISALLOWED and NOT_DIRECT permits import, including a null status,
		// because both comparisons are reference inequalities.
		ImportStatus importStatus = EvidenceTypeMapping.getImportStatus(getEvidenceType());
		return ImportStatus.DISALLOWED != importStatus && ImportStatus.NOT_DIRECT != importStatus;
	}


	@Override
	public boolean supportsFullText(RequestArgs requestArgs) {
		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
		// Full-text search is supported only when the BL names at least one full-text property;
		// null and an empty array both mean no.
		String[] props = voBL.getFullTextSearchProperties();
		return props != null && props.length > 0;
	}

	@Override
	public boolean supportsSuggest(RequestArgs requestArgs) {
		Class voClass = getVoBL(requestArgs.getRequestContext()).getVoClass();
    	// Suggest (autocomplete) is offered only when the value-object class implements
    	// WSCiselnikAPI; listTx answers 404 otherwise.
    	return WSCiselnikAPI.class.isAssignableFrom(voClass);
	}

	@Override
	public boolean getIsDoklad(RequestArgs requestArgs) {
		// An evidence counts as a document when its value-object class is Doklad or a subtype of
		// it.
		return Doklad.class.isAssignableFrom(getVoBL(requestArgs.getRequestContext()).getVoClass());
	}

	/**
	 * Vraci zakladni razeni
	 */
	protected WSOrder[] getDefaultOrders(RequestArgs requestArgs) throws WSBusinessException {
		// Default ordering comes from a freshly created exporter for the BL's form;
		// setDefaultOrder applies it only when it is non-empty.
		WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());
		XmlExporter exporter = ExporterFactory.createXmlExporter(logika.getFormInfo().getId(), logika.getProject(), null);
		return exporter.getDefaultOrders();
	}


	/**
	 * Looks up the current user through the BL for form id 20024, then that user's first
	 * certificate of type "typCert.server" through form id 1015, and opens it with the user's
	 * password; a missing certificate or any business or I/O error yields null, so the ISDOC
	 * writer then gets no certificate.
	 */
	protected CertificateHelper getCertificateHelper(RequestContext requestContext, WSValueObjectBL bl) {
		try {
			UzivatelBLImpl uzivBL = (UzivatelBLImpl) bl.getVoBL(20024);
			Uzivatel uziv = (Uzivatel) uzivBL.findByCode(requestContext.getUserContext().getUser().getUsername());

			WSFilters.WSFilter fil = WSFilters.and(
					WSFilters.eq("uzivatel", uziv),
					WSFilters.eq("typCertK", "typCert.server")
					);

			OsCertBLImpl certBL = (OsCertBLImpl) bl.getVoBL(1015);
			OsCert cert = (OsCert) certBL.findFirstTO(fil);
			if (cert == null) {
				return null;
			}
			return certBL.getCertificateHelper(cert,
                    requestContext.getUserContext().getUser().getPassword());
		} catch (WSBusinessException ex) {
			return null;
		} catch (IOException ex) {
			return null;
		}
	}


	/**
	 * @param info - connectors - pouzij ListParameters.Info.full
	 * @param customDetail - connectors - pouzij null
	 */
	protected void generateXml(DataWriter writer, WSValueObjectBL logika, Iterator<? extends WSValueObject> data,
                               Info info, CustomDetail customDetail, Set<AddonInfo> addonInfo, InfoMode mode, Integer rowCount, XmlParameters xmlParameters, boolean isDetail, RelationHandler relationHandler, DataType dataType) throws WSBusinessException {
		// A new exporter is created per call; optional settings that are null leave the exporter's
		// defaults, but xmlParameters itself is dereferenced unconditionally and must not be null.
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
        // Boxed options (ext ids, label group, GUI mode) are set only when present; the two
        // boolean switches below are only ever turned on here, never off.
        if (xmlParameters.getUseExtIds() != null) {
            exporter.setMatchExtIds(xmlParameters.getUseExtIds());
        }
        if (xmlParameters.getExportStitkyGroup() != null) {
            exporter.setExportStitkyGroup(xmlParameters.getExportStitkyGroup());
        }
        if (xmlParameters.getAsGui() != null) {
            exporter.setExportAsGui(xmlParameters.getAsGui());
        }
        if (xmlParameters.getUseInternalIds())  {
            exporter.setUseInternalIds(true);
        }
        if (xmlParameters.getStitkyAsIds())  {
            exporter.setStitkyAsIds(true);
        }
        // Export settings, the no-ext-id and no-id switches and the evidence name are always
        // copied from the request, even when they hold defaults.
        exporter.setExportSettings(xmlParameters.getExportSetting());
        exporter.setNoExtIds(xmlParameters.isNoExtIds());
		exporter.setNoIds(xmlParameters.isNoIds());
		exporter.setRubyModeEvidenceName(evidenceName);
		if (addonInfo != null) {
			exporter.setAddonInfo(addonInfo);
		}
		if (rowCount != null) {
            exporter.setRowCount(rowCount);
		}
		// When requested, the export is stamped with the current global change version so a client
		// can later ask for changes since that point.
		if (xmlParameters.isAddGlobalVersion()) {
            exporter.setGlobalVersion(ChangesHelperImpl.INSTANCE.getCurrentGlobalVersion());
        }
		// The exporter pulls rows from the iterator and writes them into the caller's writer;
		// isDetail is true for single-item and import-result output and false for lists.
		exporter.setValues(logika, writer, data, isDetail);
	}

	protected FileResult generateICalendar(Locale locale, WSValueObjectBL logika,
								  Iterator<? extends WSValueObject> data) throws WSBusinessException {
		// Builds the calendar text for the rows in the user's locale and returns it as a file
		// named after the evidence path plus the iCalendar suffix.
		ICalendarExport exporter = new ICalendarExport(logika);
		exporter.setValues(data, locale);
		String content = exporter.getContent();
		byte[] resultBytes = new byte[0];
		// UTF-8 is always available in Java, so the caught exception does not occur; if it did,
		// the empty byte array would be returned.
		try {
			resultBytes = content.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
        }
        return new FileResult(getEvidenceType().getPath() + DataType.icalendar.getSuffix(),
                DataType.icalendar.getContentType(),
                resultBytes);
	}

	/**
	 * Vytvori vCard pro jediny elementarni objekt
	 */
	protected Object generateVCardFromSingleObject(WSValueObjectBL logika,
												   WSValueObject obj) throws WSBusinessException {
		// The file name defaults to empty, so objects other than Adresar and Kontakt get a file
		// named only by the vCard suffix.
		String name = "";
		if( obj instanceof Adresar ){
			Adresar adresar = (Adresar) obj;
			name = adresar.getNazev();
		} else if ( obj instanceof Kontakt ){
			Kontakt kontakt = (Kontakt) obj;
			// Contacts are named surname first: prijmeni "X" and jmeno "Y" give "X Y" plus the
			// vCard suffix.
			name = kontakt.getPrijmeni() + " " +  kontakt.getJmeno();
		}

		// The single object is wrapped in a one-element iterator so the same list generator
		// produces the card.
		String result = doGenerateVCard(logika, Collections.singleton(obj).iterator());
		// Unlike the list variant, the byte array starts as null here, so an encoding failure
		// would leave the file content null rather than empty.
		byte[] resultBytes = null;
		try {
			resultBytes = result.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return new FileResult(name + DataType.vcard.getSuffix(),
							  DataType.vcard.getContentType(),
							  resultBytes);
	}


	/**
	 * Produces one vCard file for all rows, named after the evidence path.
	 */
	protected FileResult generateVCard(WSValueObjectBL logika, Iterator<? extends WSValueObject> data) throws WSBusinessException {
		String content = doGenerateVCard(logika, data);
		byte[] resultBytes = new byte[0];
		try {
			resultBytes = content.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
        }
        return new FileResult(getEvidenceType().getPath() + DataType.vcard.getSuffix(),
                DataType.vcard.getContentType(),
                resultBytes);
	}

	/**
	 * Shared by the single-object and list variants; the exporter consumes the whole iterator
	 * before getContent returns the text.
	 */
	protected String doGenerateVCard(WSValueObjectBL logika,
			Iterator<? extends WSValueObject> data) throws WSBusinessException {
		VCardExport exporter = new VCardExport(logika);
		exporter.setValues(data, true);
		String content = exporter.getContent();
		return content;
	}
	
	/**
	 * The RSS exporter uses the URL resolver to build item links and returns the finished feed as
	 * a stream.
	 */
	protected InputStream generateRSS(WSValueObjectBL logika, Iterator<? extends WSValueObject> data, XmlExportUrlResolver urlResolver, Locale locale) throws WSBusinessException {
		RSSExporter exporter = new RSSExporter(logika, urlResolver, locale);
		return exporter.setValues(data, true);
	}

	protected FileResult generateEDI(WSValueObjectBL logika, Iterator<? extends WSValueObject> data) throws WSBusinessException, EDIException, IOException {
		// The factory returns null when this BL has no EDI exporter; that is reported as a
		// business error rather than an empty file.
		EDIExporter exporter = ExporterFactory.createEDIExporter(logika);
		if (exporter == null) {
			throw new WSBusinessException("EDI format is not supported in that evidence.");
		}
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The exporter writes into an in-memory buffer using the project's settings object, so the
        // whole EDI file is held in memory before it is returned.
        Nastaveni nast = (Nastaveni) logika.getProject().getNastaveniAPI();
        exporter.export(out, data, nast, (UctoProject) logika.getProject());
        byte[] resultBytes = out.toByteArray();
        return new FileResult(getEvidenceType().getPath() + DataType.edi.getSuffix(),
                DataType.edi.getContentType(),
                resultBytes);
    }

    private WSReportImpl createReportBl(List<? extends WSValueObject> data,
                                        WSValueObjectBL logika,
                                        RequestContext requestContext)
            throws WSBusinessException {
        // Report object bound to the data BL and the user's language, holding its own copy of the
        // rows so later changes to the caller's list do not affect it.
        WSReportImpl reportBL = new WSReportImpl();
        reportBL.setDataBL(logika);
        reportBL.setLocaleCode(requestContext.getUserContext().getLangCode());
        List<WSValueObject> list = new ArrayList<WSValueObject>();
        list.addAll(data);
        reportBL.setData(list);
        return reportBL;
    }

    protected WSReportDescriptor createReportDescriptor(List<? extends WSValueObject> data,
                                                        WSReportImpl reportBL,
                                                        WSValueObjectBL logika,
                                                        PdfParameters pdfParameters
                                                        ) throws WSBusinessException {

        // Picks the report: a name from the request wins, otherwise the code of the report
        // object's current descriptor; a match by URL id is tried before a match by code, both
        // ignoring case.
        WSReportDescriptor reportDescriptor = reportBL.getReportDescriptor();

        String reportName = null;

        if (!WSValidationUtil.isBlank(pdfParameters.getReportName())) {
            // reportName zadan requestem
            reportName = pdfParameters.getReportName();
        } else if (reportDescriptor != null) {
            // reportName z aktualniho report descriptoru
            reportName = reportDescriptor.getReportCode();
        }

        // Example: reportName "invoice" with a descriptor whose URL id is "Invoice" is chosen by
        // the first loop, and the code loop is skipped.
        if ((reportName != null) && !reportName.isEmpty()) {
            // pokusit se najit report
            try {

                List<WSReportDescriptor> descriptors = reportBL.getReportsForForm(logika.getFormInfo(), logika.getProject());
                WSReportDescriptor vybranyDescriptor = null;

                // prvni hledani pres URL reportId
                for (WSReportDescriptor rd: descriptors) {
                    // A match overwrites reportDescriptor; without a match, the report object's
                    // current descriptor, if any, stays selected.
                    if (rd.getReportIdForURL().equalsIgnoreCase(reportName)) {
                        reportDescriptor = rd;
                        vybranyDescriptor = rd;
                        break;
                    }
                }

                // druhe hledani pres kod reportu
                if (vybranyDescriptor == null) {
                    for (WSReportDescriptor rd: descriptors) {
                        if (rd.getReportCode().equalsIgnoreCase(reportName)) {
                            reportDescriptor = rd;
                            vybranyDescriptor = rd;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while listing the form's reports is rethrown unchecked with its
                // message.
                throw new RuntimeException(e.getMessage(), e);
            }

            // An error is raised only when a name was given and neither a match nor a current
            // descriptor exists.
            if (reportDescriptor == null) {
                throw new IllegalArgumentException("Report '"+pdfParameters.getReportName()+"' can't be found");
            }
        }

        // With no name and no current descriptor, the form's default report is used, then the
        // first report of the form; null is returned when the form has none.
        if (reportDescriptor == null) {
            try {
                reportDescriptor = reportBL.getDefaultReportForForm(logika.getFormInfo(), logika.getProject());
                if (reportDescriptor == null) {
                    //if there is no default, use any  (first)
                    List<WSReportDescriptor> reports = reportBL.getReportsForForm(logika.getFormInfo(), logika.getProject());
                    if (!reports.isEmpty()) {
                        reportDescriptor = reports.get(0);
                    }
                }
            } catch (Exception ex) {
                throw new WSBusinessRTException(ex.getMessage(), ex);
            }
        }

        return reportDescriptor;
    }


    /**
     * The single record is wrapped in a non-null iterator, so doGeneratePdf renders it directly
     * and never re-reads the list with null list parameters, limit or offset.
     */
    protected FileResult generatePdfForSingleVo(WSValueObjectBL voBL, WSValueObject vo, RequestArgs requestArgs, ParametersHolder parameters) throws WSBusinessException {
        List<WSValueObject> data = new ArrayList<WSValueObject>();
        data.add(vo);
        return generatePdf(voBL, data.iterator(), requestArgs.getRequestContext(), parameters.getParameter(PdfParameters.class), null, null, null);
    }

	/**
	 * PDFs are returned with inline disposition, so a browser can show them instead of
	 * downloading, under the evidence path plus the PDF suffix.
	 */
	protected FileResult generatePdf(WSValueObjectBL logika, Iterator<? extends WSValueObject> data, RequestContext requestContext, PdfParameters pdfParameters, ListParameters listParameters, Long limit, Long offset) throws WSBusinessException {
	    final byte[] resultBytes = doGeneratePdf(logika, data, requestContext, pdfParameters, listParameters, limit, offset);
        return new FileResult(getEvidenceType().getPath() + DataType.pdf.getSuffix(),
                DataType.pdf.getContentType(),
                resultBytes, FileResult.DispositionType.INLINE);
    }

    /**
     * Vraci certifikatHelper konkretniho ulozeneho certifikatu
     * <pre>
     * Požadavky:
     *    1. V DB je ulozeny certifikat typu server (jeden)
     *    2. Existujici pdf certifikat je platny
     *    3. Existuje parametr reportSign, ktery je true nebo single
     * </pre>
     * Nesplneni vede k vyhozeni vyjimky
     */
    private CertificateHelper getCertHelper(OsCert cert, OsCertBLImpl certBL) throws WSBusinessException {
        // Only certificates stored as "typCert.server" can sign; the password of the preferred
        // authenticator opens them, and any loading error becomes a business exception with the
        // cause attached.
        if ("typCert.server".equals(cert.getTypCertK())){
            final String heslo = PreferredAuthenticator.get().getPassword();
            try {
                return certBL.getCertificateHelper(cert, heslo);
            } catch (Exception e) {
                throw new WSBusinessException("Chyba při načítání certifikátu pro podepsání", e);
            }
        }
        throw new WSBusinessException("Lze použít pouze certifikát uložený v databázi");
    }

    /**
     * Vraci PdfSigner pro podepsani exportovaneho PDF (pokud je pozadovano)
     * @return Pdfsigner, pokud je podepsani pozadovano, jinak null
     * @throws WSBusinessException kdyz je pozadovano podepsani, ale neexistuje certifikat nebo je jich vic, (viz metoda getCertHelper)
     */
    private PdfSigner getPdfSigner(WSValueObjectBL voBl, PdfParameters pdfParameters) throws WSBusinessException{
        // Signing is requested by a non-blank reportSign parameter; null or whitespace means no
        // signer and unsigned output.
        final String reportSign = pdfParameters.getReportSign();
        if ( reportSign == null || reportSign.trim().isEmpty() ){
            return null;
        }
        // This puts a secondary filter on the certificate BL for form id 1002 so that its count
        // and its first-row lookup see only server certificates whose platiDo is today or later.
        final OsCertBLImpl certBL = (OsCertBLImpl) voBl.getVoBL(1002);

        // nastaveni plati do je > nez ted
        final WSFilters.WSFilter filter = WSFilters.and(
                WSFilters.eq("typCertK", "typCert.server"),
                WSFilters.ge("platiDo", Calendar.getInstance()));
        certBL.putSecondaryFilter(filter);

        // Zero valid certificates is an error; exactly one is used only when reportSign is
        // "single" or "true"; any other value, or more than one certificate, ends in the final
        // exception.
        final int count = certBL.readRowCount();
        if (count == 0){
            throw new WSBusinessException("V databázi není uložen žádný platný certifikát, nelze vyexportovat podepsané PDF");
        }
        if ( count == 1 && ("single".equals(reportSign) || "true".equals(reportSign))) {
            final OsCert cert = (OsCert) certBL.findFirstTO(null);
            if ( cert == null){
                throw new WSBusinessException("Nebyl nalezen certifikát '" + reportSign +"', nelze vyexportovat podepsané PDF");
            }
            return getCertHelper(cert, certBL);
        }
        // Example: reportSign "yes" with one valid certificate falls through to this exception, as
        // does "true" with two certificates.
        throw new WSBusinessException("Zatím je podporována pouze situace, kdy je v databázi uložen jen jeden certifikát");
    }

    /** podpise PDF (pokud je pozadovane)
     * @return value of pdfBytes in case it is not to be signed.
     * @throws WSBusinessException when unable to signPdf PDF because of missing or multiple certificates. See {@link #getCertHelper} for details
     */
    protected final byte[] signPdfIfNeeded(byte[] pdfBytes, WSValueObjectBL voBl, PdfParameters pdfParameters ) throws WSBusinessException{
        // When no signing is requested, or the signer returns null, the original bytes are
        // returned unchanged.
        final PdfSigner signer = getPdfSigner(voBl, pdfParameters);
        if ( signer != null ){
            final byte[] signedPdfBytes = signer.signPdf(pdfBytes);
            if ( signedPdfBytes != null ){
                return signedPdfBytes;
            }
        }
        return pdfBytes;
    }

    /**
     * Renders rows into PDF bytes. When data is null (the list path), rows are read here after the
     * report's own ordering has been applied; the BL's previous order is restored in finally.
     */
    protected byte[] doGeneratePdf(WSValueObjectBL logika, Iterator<? extends WSValueObject> data, RequestContext requestContext, PdfParameters pdfParameters, ListParameters listParameters, Long limit, Long offset) throws WSBusinessException {
        List<? extends WSValueObject> list = WSUtils.iteratorToList(data);
        // The order is saved before anything can change it, so the restore in finally undoes the
        // temporary report ordering even when rendering fails.
        final WSOrder[] puvodniOrderBy = logika.getOrder();
        try {
            // This first report object exists only to choose the descriptor; a second one holding
            // the actual rows is created after the data is known.
            WSReportImpl reportBL = new WSReportImpl();
            reportBL.setLocaleCode(requestContext.getUserContext().getLangCode());
            WSReportDescriptor reportDescriptor = createReportDescriptor(list, reportBL, logika, pdfParameters);
            if (reportDescriptor == null) {
                String msg = logika.getMessage("neexistujeReport", "Neexistuje žádný report.");
                throw new UnsupportedOutputFormatException(msg);
            }
            // Only the list path passes null here; it first turns the report's ordering into BL
            // orders so rows are read in the order the report expects.
            if (data == null) {
                List<String> ordering = reportDescriptor.getOrdering();
                if (ordering != null) {
                    Set<WSOrder> orderSet = WSReportImpl.prepareOrderingByReportDescriptor(reportBL, logika, reportDescriptor);
                    if (orderSet != null && !orderSet.isEmpty()) {
                        logika.setOrder(orderSet.toArray(new WSOrder[] {}));
                    }
                }

                // Rows are read with the PDF data type, which switches paging eviction off, and
                // are then collected into a list for the report.
                data = readData(logika, listParameters, limit, offset, DataType.pdf);
                list = WSUtils.iteratorToList(data);
            }

            reportBL = createReportBl(list, logika, requestContext);
            // A report language from the request overrides the user's language that createReportBl
            // set.
            if (pdfParameters.getReportLang() != null) {
                // jazyk reportu zadany parametrem
                reportBL.setLocaleCode(pdfParameters.getReportLang());
            }

            String predvybranyPocet = reportDescriptor.getPredvybranyPocet();
            // The size limit applies only to reports with no preselected count or a count of "1";
            // other reports skip the check.
            if ( predvybranyPocet == null || predvybranyPocet.equals("1")){
                int pocetZaznamu = reportBL.getData().size();
                if (pocetZaznamu > MAX_VO_PER_REPORT){
                    String msg = logika.getMessage("mocZaznamuProReport",
                            "Pokoušíte se exportovat do PDF %p záznamů, povolené maximum je ale %p.",
                            new Object[]{String.valueOf(pocetZaznamu), String.valueOf(MAX_VO_PER_REPORT)});
                    throw new WSBusinessException(msg);
                }
            }
            Map<String, Object> parameters = new HashMap<String, Object>();
            // The report is rendered with an empty parameter map and then signed when the request
            // asks for it.
            return signPdfIfNeeded(reportBL.exportToPdf(reportDescriptor, parameters), logika, pdfParameters);

        } finally {
            logika.setOrder(puvodniOrderBy);
        }
    }


	/**
	 * Vraci titulek dokumentu z aktualniho reportu nebo z voBl, pokud report neni k dispozici
	 */
    protected String getReportTitle(WSValueObjectBL voBl, WSValueObject vo, RequestContext requestContext)
            throws WSBusinessException{
        // Falls back to the title "dokument" when the report object cannot be built, and to the
        // form title when no report or report code is found.
        List<WSValueObject> list = Collections.singletonList(vo);
        String title = "dokument";
        WSReportImpl reportBl;
        try {
            reportBl = createReportBl(list, voBl, requestContext);
        } catch (WSBusinessException ex) {
            return title;
        }
        WSReportDescriptor reportDescriptor = createReportDescriptor(
                list, reportBl, voBl, new PdfParameters());
        if (reportDescriptor == null || reportDescriptor.getReportCode() == null) {
            if ( voBl != null ){
                title = voBl.getFormInfo().getTitle();
            }
        }
        else {
            // With a report selected, its adapter is given the descriptor and the BL's bundle and
            // produces the localized title.
            WSReportAdapterImpl adapter = (WSReportAdapterImpl) voBl.getReportAdapter();
            adapter.setReportDescriptor(reportDescriptor);
            adapter.setBundle(voBl.getBundle());
            title = adapter.getReportTitle();
        }
        return title;
    }

    /**
     * Vraci ISDOC nebo ISDOCX
     * @return ISDOC nebo ISDOCX nebo null
     */
    protected FileResult generateIsdoc(final WSValueObjectBL voBL, Iterator<? extends WSValueObject> data, RequestContext requestContext, ParametersHolder parameters, boolean isdocx) throws WSBusinessException {

        // Scans rows until the first DoklFak handled by a DoklFakBLImpl and returns a file for
        // that one invoice only; later rows are not read, and null is returned when no row
        // qualifies.
        while (data.hasNext()) {
            final WSValueObject vo = data.next();
            if ((vo instanceof DoklFak) && (voBL instanceof DoklFakBLImpl)) {
                final DoklFak dokl = (DoklFak) vo;
                IsDocHelper isDocHelper = new IsDocHelper((DoklFakBLImpl) voBL);
                boolean isdoc5 = isDocHelper.isIsdoc5(dokl);

                // Characters in the code other than letters and digits become underscores: code
                // "FV-1/2" gives the file name "Faktura_FV_1_2".
                String kod = WSFormatUtil.replaceNonLetterOrDigitsCharsWithChar(dokl.getKod(), '_');
                final String fileName = "Faktura_" + kod;

                Map<String, InputStream> prilohy = null;
                // The ISDOCX variant embeds a PDF of the same invoice as an attachment, rendered
                // through the normal single-record PDF path.
                if (isdocx) {
                    prilohy = new HashMap<String, InputStream>();
                    List<WSValueObject> pdfData = new ArrayList<WSValueObject>();
                    pdfData.add(vo);
                    byte[] pdf = doGeneratePdf(voBL, pdfData.iterator(), requestContext, parameters.getParameter(PdfParameters.class), null, null, null);
                    prilohy.put(fileName + ".pdf", new ByteArrayInputStream(pdf));
                }
                try {
                    // The certificate may be null (see getCertificateHelper); the writer then
                    // receives no certificate.
                    CertificateHelper certHelp = getCertificateHelper(requestContext, voBL);

                    String isdocName = fileName + (isdocx ? ".isdocx" : ".isdoc");
                    File isDocTempFile = WSFileUtil.createTempFile(isdocName, true);
                    // The ISDOC document is built in memory and written to a temporary file, which
                    // is then read back into a byte array for the result.
                    Document doc = isDocHelper.createIsDoc(dokl, isdoc5);


                    if (isdocx) {
                        isDocHelper.writeXml(doc, isDocTempFile, certHelp, prilohy, isdoc5);
                    } else {
                        isDocHelper.writeXml(doc, isDocTempFile, certHelp);
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    FileInputStream fis = new FileInputStream(isDocTempFile);
                    try {
                        byte[] buf = new byte[1024];
                        // The file is copied in 1024-byte chunks until read returns -1; the
                        // finally block closes the input stream on both success and failure.
                        for (int i = 0; (i = fis.read(buf)) != -1;) {
                            baos.write(buf, 0, i);
                        }

                        DataType dataType = isdocx ? DataType.isdocx : DataType.isdoc;
                        return new FileResult(isdocName,
                                dataType.getContentType(),
                                baos.toByteArray());

                    } finally {
                        fis.close();
                    }
                } catch (TransformerException ex) {
                    throw new WSBusinessRTException(ex.getMessage(), ex);
                } catch (IOException ex) {
                    throw new WSBusinessRTException(ex.getMessage(), ex);
                }
            }
        }
        return null;
    }

    protected void convertToResult(WSValueObjectBL logika, boolean success, List<ImportResult> results, DataWriter writer, boolean dryRun, final XmlParameters xmlParameters, ImportStats stats) throws WSBusinessException, XMLStreamException, IOException {
		(new ImportResultWriter() {
			@Override
			public void generateXml(WSValueObjectBL logika, DataWriter writer, WSValueObject object) throws WSBusinessException {
				Iterator<WSValueObject> data = Collections.singleton(object).iterator();
				AbstractEvidenceHelper.this.generateXml(writer, logika, data, Info.full, null, null, InfoMode.dry_run, null, xmlParameters,true, null, null);
			} 
		}).convertToResult(logika, success, results, writer, dryRun, stats);
	}

	protected ImportResultWrapper createResult(WSValueObjectBL logika, WSValueObject vo, boolean success, List<ImportResult> results, ImportStats stats, RequestArgs requestArgs) throws WSBusinessException {
		// The result type is fixed to XML, so the XML branch always runs; the output uses default
		// XmlParameters rather than the request's.
		final DataType dataType = DataType.xml; 
		try {
			ImportResultWrapper wrapper;
	        switch (dataType) { 
	            case xml:
	            	ByteArrayOutputStream out = new ByteArrayOutputStream();
	            	XMLStreamWriter file = WSToXml.createXMLStreamWriter(out);
	                DataWriter writer = new XMLDataWriter(file, new DefaultXmlUrlResolver(logika.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()), new IncludePathMatcherImpl(null));
	                convertToResult(logika, success, results, writer, false, new XmlParameters(), stats);
	                writer.close();
	                // The wrapper carries the given object's id, the success flag and the XML text
	                // decoded as UTF-8.
	                wrapper = new ImportResultWrapper(vo.getId(), success, out.toString("utf-8"));
	                break;
	            default:
	            	return null;
	        }
	        return wrapper;
		} catch (Exception e) {
			throw new WSBusinessException(e);
		}
	}


    @Override
    public Integer getIdForExtId(RequestArgs requestArgs, String extId) throws WSBusinessException {
        // A null ext id returns null; otherwise the string is resolved the same way an import
        // resolves references, and null is returned when nothing matches.
        if (extId == null) {
            return null;
        }
        WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());
        final WSValueObject o = new FindObjectLikeImport(logika).forString(extId);
        if (o == null) {
            return null;
        }
        return o.getId();
    }


    protected ImportResultWrapper importEDI(RequestArgs requestArgs, WSValueObjectBL logika, DataType resultDataType, boolean dryRun, boolean failOnWarning, WSValueObject vo, InputStream is, XmlParameters xmlParameters) throws WSBusinessException, EDIException, IOException {
        // Evidences without an EDI importer reject the call as unsupported.
        EDIImporter ediImporter = ImporterFactory.createEDIImporter(logika);
        if (ediImporter == null) {
            throw new UnsupportedOperationException("Not implemented yet. Do you want implement it?");
        }
        
        // The order document type code comes from the company settings; a null or empty code ends
        // in a runtime exception asking for it to be set.
        String kodObjednavky = ((UctoProject) logika.getProject()).getNastaveni().getJakyTypObpK();
        if (kodObjednavky != null && !kodObjednavky.isEmpty()) {
        	TypDokl typDokl = (TypDokl) logika.getVoBL(15501).findByCode(kodObjednavky);
        	// The EDI input is converted to XML using the document type found by that code through
        	// the BL for form id 15501, and then imported like any XML payload.
        	InputStream xml = ediImporter.toXML(is, typDokl);
        	// The result type is forced to XML whatever the caller asked for, so the import always
        	// answers with an XML result.
        	resultDataType = DataType.xml;
        	try {
        		return importXml(requestArgs, logika, resultDataType, dryRun, failOnWarning, vo, xml, xmlParameters); 
        	} finally {
        		// The converted stream is closed even when the XML import throws.
        		xml.close();
        	}
        } else {
        	throw new RuntimeException("Please specify order type in the settintgs.");
        }
	}


	/**
	 * Runs one XML import through a batch helper and serializes its results in the requested
	 * format.
	 */
	protected ImportResultWrapper importXml(RequestArgs requestArgs, WSValueObjectBL logika, DataType resultDataType, boolean dryRun, boolean failOnWarning, WSValueObject vo, InputStream is, XmlParameters xmlParameters) throws WSBusinessException {
		XmlImporter<WSValueObject> xmlImporter = ImporterFactory.createXmlImporter((WSValueObjectBLImpl)logika, false, true);
		xmlImporter.setDryRunImport(dryRun);
        xmlImporter.setStitkyAsIds(xmlParameters.getStitkyAsIds());
        xmlImporter.setImportAsGui(xmlParameters.getAsGui());
        xmlImporter.setXmlArgs(xmlParameters.getXmlArgs());
        XmlExportUrlResolver urlResolver = new DefaultXmlUrlResolver(logika.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix());
        ImportResultWrapper wrapper;
		try {
            // The batch helper drives the importer over the stream; failOnWarning and the
            // code-in-response switch shape its results, and the watcher keeps the project object
            // in step with imported changes.
            BatchImportHelper batchImport = new BatchImportHelper(xmlImporter, failOnWarning, urlResolver, xmlParameters.isCodeInResponse());
            batchImport.setWatcher(new KeepUctoProjectInSync(logika));
            batchImport.go(vo, is);
            boolean success = batchImport.isWasSuccess();
            Integer firstId = batchImport.getFirstId();
            List<ImportResult> results = batchImport.getResults();
			// XML, CSV, XLS and DBF requests all receive an XML result document, JSON receives
			// JSON text and "object" receives the raw result list.
			switch (resultDataType) {
                case xml:
                case csv:
                case xls:
                case dbf:
                	ByteArrayOutputStream out = new ByteArrayOutputStream();
                	XMLStreamWriter file = WSToXml.createXMLStreamWriter(out);
                    DataWriter writer = new XMLDataWriter(file, new DefaultXmlUrlResolver(logika.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()), new IncludePathMatcherImpl(null));
                    convertToResult(logika, success, results, writer, dryRun, xmlParameters, batchImport.getImportStats());
                    writer.close();
                    wrapper = new ImportResultWrapper(firstId, success, out.toString("utf-8"));
                    break;
                case json:
                    StringWriter sw = new StringWriter();
                    writer = new JSONDataWriter(sw, new DefaultXmlUrlResolver(logika.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()), new IncludePathMatcherImpl(null));
                    convertToResult(logika, success, results, writer, dryRun, xmlParameters, batchImport.getImportStats());
                    writer.close();
                    wrapper = new ImportResultWrapper(firstId, success, sw.toString());
                    break;
                case object:
                	wrapper = new ImportResultWrapper(firstId, success, results);
                	break;
				default:
                    throw new UnsupportedOperationException("Don't know how to serialize " + resultDataType);
			}
        } catch (XMLStreamException e) {
			throw new WSBusinessException(e);
		} catch (IOException e) {
            throw new WSBusinessException(e);
        } finally {
            // The importer is disposed in every case, including serialization errors and
            // unsupported result types.
            xmlImporter.dispose();
        }
		return wrapper;
	}


    /**
     * Applies an optional XSLT named by the format parameter; isInput selects the direction (true
     * for data being imported, false for data being exported).
     */
    public InputStream handleXSLT(boolean isInput, ParametersHolder parameters, InputStream xml, WSValueObjectBL voBL) throws IOException, WSBusinessException {
        XmlParameters xmlParameters = parameters.getParameter(XmlParameters.class); 
        Map<String, String> args = xmlParameters.getXmlArgs();
        // Missing XSLT arguments become an empty map so the transformers always get a non-null
        // map.
        if (args == null) {
            args = Collections.EMPTY_MAP;
        }
        String format = xmlParameters.getFormat();
        if (format != null) {
            Xslt transformace = null;
            // The format is first looked up as a user-defined Xslt record through the BL for form
            // id 30058; a business exception from the lookup means none was found.
            try {
                transformace = (Xslt) new FindObjectLikeImport(voBL.getVoBL(30058)).forString(format);
            } catch (WSBusinessException e) {
                // uzivatelska transformace nenalezena, pouzije se vestavena
            }
            InputStream result = null;
            if (transformace != null) {
                result = XSLTool.convertWithUserXslt(xml, isInput, transformace.getTransformace(), evidenceType, args);
            } else {
                // Without a user record, the format is passed as the name of a built-in
                // transformation for this evidence type.
                result = XSLTool.convert(xml, isInput, format, evidenceType, args);
            }
            // The source stream is closed once the converted stream exists, so callers must use
            // only the returned stream.
            xml.close();
            return result;
        } else {
            // Without a format the original stream is returned untouched and stays open.
            return xml;
        }
    }


    @Override
    public Object getInstanceObjectId(String param, Request request, final UriInfo uriInfo, boolean noRedirect, RequestArgs requestArgs) throws WSBusinessException {
        String id = null;
        
        // A plain numeric id is returned as a string without any database lookup.
        Matcher m = EvidenceResource.idOnly.matcher(param);
        if (m.matches()) {
            id = m.group(1);
            LOG.debug("Handling ID: '"+id+"'");
            return id;  
        }
        // Anything matching the ext-id pattern is resolved to an internal id through the evidence
        // registered under this type and name; null or -1 means not found and yields 404.
        m = EvidenceResource.extIdOrMoreIds.matcher(param);
        if (m.matches()) {
            LOG.debug("Handling ext ID: '"+param+"'");
            Evidence ev = companyContext.getEvidence(evidenceType, evidenceName);
            Integer iid = ev.getIdForExtId(requestArgs, param);
            if (iid == null || iid.intValue() == -1) {
                throw new NotFoundException(uriInfo.getRequestUri());
            } 
            // GET requests are redirected unless noRedirect is set; other methods just continue
            // with the resolved numeric id.
            if (request.getMethod().equals("GET") && !noRedirect) { 
                HttpServletRequest currentRequest = HttpCurrentRequest.getCurrentRequest();                                                                 
                String path = AuthnHelper.urlDecode(currentRequest.getRequestURI());
                // The prefix is built from the encoded company id and evidence path and matched
                // against the decoded request path: "/c/demo/adresar/code:AB" becomes
                // "/c/demo/adresar/42" when the ext id resolves to 42.
                String prefix = "/c/" + AuthnHelper.urlEncode(getCompanyContext().getCompanyId()) + "/" + AuthnHelper.urlEncode(getEvidenceType().getPath()) + "/";
                URI uri = UriBuilder.fromUri(uriInfo.getRequestUri())
                        .scheme(currentRequest.getScheme())
                        .replacePath(path.replace(prefix+param, prefix+iid))
                        .build();
                // The returned marker object is turned into a permanent redirect to the URL with
                // the numeric id, using the request's scheme.
                return new PermanentlyMoved(uri); 
            }
            return iid;
        }
        // A parameter that matches neither pattern yields null.
        return null;
    }
    
    
	@Override
	public Object getEmptyItem(RequestArgs requestArgs, DataType dataType, ParametersHolder parameters) throws WSBusinessException {
		// An id of -1 tells getItemInternal to build a new, unsaved instance with defaults.
		return getItemInternal(requestArgs, -1L, false, dataType, parameters);
	}

    @Override
	public Object getItem(RequestArgs requestArgs, Long id, DataType dataType, ParametersHolder parameters) throws WSBusinessException {
	    return getItemInternal(requestArgs, id, false, dataType, parameters);
	}

	@Override
	public Object copyItem(RequestArgs requestArgs, Long id, DataType dataType, ParametersHolder parameters) throws WSBusinessException {
		// Copy loads the record and returns a clone; the clone is not stored.
		return getItemInternal(requestArgs, id, true, dataType, parameters);
	}

	/**
	 * Loads, creates or clones one record, checks privileges and renders it in the requested
	 * format.
	 */
	private Object getItemInternal(final RequestArgs requestArgs, Long id, boolean copy, DataType dataType, ParametersHolder parameters) throws WSBusinessException {
        final DetailParameters detailParameters = parameters.getParameter(DetailParameters.class);
        XmlParameters xmlParameters = parameters.getParameter(XmlParameters.class); 
		Info info = detailParameters.getInfo();
		InfoMode mode = detailParameters.getMode();
		CustomDetail customFieldsSelection = detailParameters.getCustomDetail();
		Set<AddonInfo> addonInfo = detailParameters.getAddonInfo();
        Set<String> relations = detailParameters.getRelations();
		try {
			WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
			WSValueObject vo = null;
			// Positive ids get a record-level read check; every other id, including -1 for a new
			// record, gets a form-level read check.
			if(id != null && id > 0) {
				vo = getByPK(voBL, id);
                if (!voBL.getProject().hasReadPrivilege(formId, vo)) {
                    throw new WSAccessDeniedException("No permission");
                }
			} else {
				if (!voBL.getProject().hasReadPrivilege(formId)) {
				 	throw new WSAccessDeniedException("No permission");
				}
			}
			// Id -1 creates a new instance with the BL's default values, unless new records are
			// prohibited for this evidence.
			if(id.longValue() == -1) {
				if (newProhibited()) {
					throw new WSAccessDeniedException("No permission");
				}
				vo = voBL.newVoInstance();
				voBL.initNewVoDefaults(vo);
			} else {
				// Ids of 0 or below other than -1 reach this lookup; when it finds nothing, the
				// not-found error below is raised.
				if(vo == null) {
					vo = getByPK(voBL, id);
				}
				// Cloning also needs copy permission; cloneVo adds its own rules for items and
				// certain forms.
				if(copy && vo != null) {
                    if (copyProhibited()) {
                        throw new WSAccessDeniedException("No permission");
                    }
					vo = cloneVo(voBL, vo);
				}
			}
			if(vo == null) {
				throw new WSObjectNotFoundException(id, voBL.getVoClassName());
			}
			switch (dataType) {
                case xml:
                case csv:
                case xls:
                case dbf:
					List<WSValueObject> data = new ArrayList<WSValueObject>();
					data.add(vo);
                    // XML, CSV, XLS and DBF all render through the XML writer; includes from the
                    // request restrict which paths are written.
                    ByteArrayIfExceedFileOutputStream out = new ByteArrayIfExceedFileOutputStream();
                    XMLStreamWriter file = WSToXml.createXMLStreamWriter(out);
                    DataWriter writer = new XMLDataWriter(file, new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()), new IncludePathMatcherImpl(xmlParameters.getIncludes()));
                    // The relation handler expands the requested relations and add-ons inside the
                    // single record's output.
                    RelationHandler relationHandler = new RelationHandlerImpl(this, requestArgs, relations, addonInfo);
                    generateXml(writer, voBL, data.iterator(), info, customFieldsSelection, addonInfo, mode, null, xmlParameters,true, relationHandler, dataType);
                    writer.close();
                    // The finished XML passes through the optional export XSLT before being
                    // wrapped.
                    return new XmlContentWrapper(handleXSLT(false, parameters, out.getData(), voBL));
                case json:
                    data = new ArrayList<WSValueObject>();
                    data.add(vo);
                    StringWriter sw = new StringWriter();
                    writer = new JSONDataWriter(sw,
                                                new DefaultXmlUrlResolver(
                                                        voBL.getBaseService(),
                                                        requestArgs.getRequestContext(),
                                                        requestArgs.getUrlSuffix()),
                                                new IncludePathMatcherImpl(xmlParameters.getIncludes()));
                    relationHandler = new RelationHandlerImpl(this, requestArgs, relations, addonInfo);
                    generateXml(writer, voBL, data.iterator(), info, customFieldsSelection, addonInfo, mode, null, xmlParameters, true, relationHandler, dataType);
                    writer.close();
                    // JSON is built as text, encoded as UTF-8 and then given the same optional
                    // XSLT step as XML.
                    return new JavaScriptContentWrapper(handleXSLT(false, parameters, new ByteArrayInputStream(sw.toString().getBytes("utf-8")), voBL));
                case object:
                    // The object format returns the value object itself, with no serialization.
                    return vo;
				case pdf:
				    return generatePdfForSingleVo(voBL,vo, requestArgs, parameters);
				case edi:
					data = new ArrayList<WSValueObject>();
					data.add(vo);
					try {
                        return generateEDI(voBL, data.iterator());
                    } catch (EDIException e) {
                        throw new WSBusinessException(e);
                    }
				case rss:
					data = new ArrayList<WSValueObject>();
					data.add(vo);

					// RSS links use an empty URL suffix, and the feed locale is built from the
					// user's language code.
					return new XmlContentWrapper(generateRSS(voBL, data.iterator(),
							new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), ""),
							new Locale(requestArgs.getRequestContext().getUserContext().getLangCode())));
				case icalendar:
					data = new ArrayList<WSValueObject>();
					data.add(vo);
					return generateICalendar(new Locale(requestArgs.getRequestContext().getUserContext().getLangCode()),
                            voBL, data.iterator());
				case vcard:
					return generateVCardFromSingleObject(voBL, vo);
				case isdocx:
				case isdoc:
					List<WSValueObject> data2 = new ArrayList<WSValueObject>();
					data2.add(vo);
					return generateIsdoc(voBL, data2.iterator(), requestArgs.getRequestContext(), parameters, dataType == DataType.isdocx);
				default:
                    // Formats without a branch, for example any not listed here, are rejected as
                    // unsupported.
                    throw new UnsupportedOperationException("Not implemented yet. Do you want implement it?");
			}
        } catch (UnsupportedEncodingException ex) {
            // I/O and XML stream failures during rendering become unchecked DAO exceptions with
            // the original cause.
            throw new WSDaoRTException(ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new WSDaoRTException(ex.getMessage(), ex);
        } catch (XMLStreamException ex) {
            throw new WSDaoRTException(ex.getMessage(), ex);
        }
	}

    protected WSValueObject cloneVo(WSValueObjectBL voBl, WSValueObject original) throws WSBusinessException {
        // Document items whose price-list entry tracks production numbers cannot be copied and
        // produce a localized business error.
        if (original instanceof PolDokl) {
            PolDokl polDokl = (PolDokl) original;
            if (polDokl.getCenik() != null && polDokl.getCenik()
					.isEvidVyrCis()) {
                throw new WSBusinessException(voBl
						.getMessage("polDoklKopieNelzeSVyrobnimiCisly",
								"Nelze kopírovat položku s výrobními čísly."));
            }
        }
		// Cloning is refused as unsupported for form ids 58102 and 58113.
		if (58102 == formId || 58113 == formId) {
			throw new UnsupportedOperationException("Nepodporovana operace 'cloneVo' pro formId = " + formId);
		}
        return voBl.cloneVo(original);
    }

    @Override
    public String localizeFilter(final RequestArgs requestArgs, final String filterRules) throws WSBusinessException {
        try {
        	WSFilters.WSFilter filter;
        	// The parser is chosen once per JVM by USE_OLD_QUERY_PARSER; both routes produce the
        	// same filter type for the localizer.
        	if (USE_OLD_QUERY_PARSER) {
	            QueryParser queryParser = new QueryParser(this, requestArgs.getRequestContext(), filterRules, requestArgs.getRequestContext().getUserContext().getUser().getUsername());
	            filter = queryParser.parse();
        	} else {
        		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        		filter = Wql.toFilter(filterRules, WqlEnvironment.from(voBL));
        	}
            // The parsed filter is simplified and rendered as readable text in the user's
            // language.
            WSFilterLocalizator loc = new WSFilterLocalizator(WSBundle.getBundle(requestArgs.getRequestContext().getUserContext().getLangCode()),"pokus");
            return loc.optimizeAndLocalizeFilter(filter);
        } catch (ParseException e) {
            throw new WSBusinessException(e.getMessage(), e);
        } 
    }

    /**
     * Created on the first call from that call's language, or the default bundle when none exists,
     * and then reused for every later call on this helper.
     */
    private BundleAccessor bundleAccessor = null;

    @Override
    public BundleAccessor getBundleAccessor(String langCode) {
        if (bundleAccessor == null) {
            WSBundle bundle = WSBundle.getBundle(langCode);
            if (bundle == null) {
                bundle = WSBundle.getDefaultBundle();
            }
            bundleAccessor = new UctoBundleAccessorImpl(bundle);
        }
        return bundleAccessor;
    }

    @Override
    public int getRowCount(RequestArgs requestArgs, ParametersHolder parameters) throws WSBusinessException {
		// The count uses the same filter preparation as the list, including named filters, so it
		// matches what list returns for the same parameters.
		ListParameters listParameters = parameters.getParameter(ListParameters.class); 
		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
		prepareFilter(requestArgs, requestArgs.getRequestContext(), voBL, listParameters, false);
		String namedFilter = listParameters.getNamedFilter();

        return getRowCountInternal(voBL, namedFilter);
    }


	/**
	 * Read once at class load from an environment variable; it is true only when the value is
	 * "true" in any letter case, so an unset variable selects the WQL parser.
	 */
	private static final boolean USE_OLD_QUERY_PARSER = Boolean.parseBoolean(System.getenv("FLEXIBEE_OLD_QUERY_PARSER"));

    /**
     * @param isForSuggest pri true se nepouzije fulltextovy dotaz
     */
    protected final void prepareFilter(RequestArgs requestArgs, RequestContext requestContext, WSValueObjectBL voBL, ListParameters listParameters, boolean isForSuggest) throws WSBusinessException {
        // Builds the BL's secondary filters from the request: filter rules first, then full-text
        // and quick filters are added around the existing secondary filters.
        String filterRules = listParameters.getFilterRules();
        if (filterRules != null && ! filterRules.isEmpty()) {
            try {
                // ulozeny filtr ve tvaru filter:id
                WSFilters.WSFilter filter = handleSavedFilter(filterRules, voBL);
                
            	// A saved-filter reference takes precedence; only otherwise is the rule text
            	// parsed with the selected parser.
            	if (filter == null) {
            		if (USE_OLD_QUERY_PARSER) {
		                QueryParser queryParser = new QueryParser(this, requestContext, filterRules, requestContext.getUserContext().getUser().getUsername());
		                filter = queryParser.parse();
            		} else {
            			filter = Wql.toFilter(filterRules, WqlEnvironment.from(voBL));
            		}
            	}
                // The parsed filter is stored alongside whatever secondary filters the BL already
                // had, and the BL is given that collection.
                Collection<WSFilters.WSFilter> filters = new ArrayList<WSFilters.WSFilter>();
                if (voBL.getSecondaryFilters() != null) {
                    filters.add(voBL.getSecondaryFilters());
                }
                filters.add(filter);
                voBL.setSecondaryFilters(filters);
            } catch (ParseException e) {
                throw new WSBusinessException(e.getMessage(), e);
            } 
        }
        // A new collection is started from the BL's current secondary filters, which now include
        // the parsed rules.
        Collection<WSFilters.WSFilter> filters = new ArrayList<WSFilters.WSFilter>();
        if (voBL.getSecondaryFilters() != null) {
            filters.add(voBL.getSecondaryFilters());
        }
        // Suggest requests skip full-text filtering because handleSuggest uses the same text as
        // its own search query.
        if (!isForSuggest) { // skip for suggests
            String fullTextQuery = listParameters.getFullTextQuery();
            if (fullTextQuery != null && ! fullTextQuery.isEmpty()) {
                filters.add(voBL.createFullTextFilter(fullTextQuery));
            }
        }
        // Quick filters are mapped onto the BL's prepared filter groups; a group set that yields
        // no filter adds nothing.
        Map<String, String> quickFilters = listParameters.getQuickFilter();
        if (quickFilters != null && ! quickFilters.isEmpty()) {
        	WSFilterGroups fg = getFilterGroupsInternal(requestArgs, quickFilters);
        	WSFilters.WSFilter fil = fg.generateFilter();
        	if (fil != null) {
        		filters.add(fil);
        	}
        }
        // Setting the collection replaces the BL's secondary filters, so later list or count calls
        // on this BL use all of them.
        voBL.setSecondaryFilters(filters);
    }

    /**
     * Used with matches(), so the whole string must start with "filter:": "filter:abc" captures
     * "abc", while "x filter:abc" does not match and is parsed as ordinary rules.
     */
    private static final Pattern SAVED_FILTER = Pattern.compile("filter:(.*?)");

	private WSFilters.WSFilter handleSavedFilter(final String filterInUrl, WSValueObjectBL voBl) throws WSBusinessException {
		// Null is returned for ordinary rules so prepareFilter goes on to parse them.
		final Matcher m = SAVED_FILTER.matcher(filterInUrl);
		if (!m.matches()) {
			return null;
		}
		final String savedFilterIdStr = m.group(1);
		final WSValueObjectBLImpl<Filtr> filtrVoBl = (WSValueObjectBLImpl<Filtr>) voBl.getVoBL(30017);
		// The saved filter is looked up through the BL for form id 30017, resolving the captured
		// text the way an import resolves references, and a missing record throws.
		final Filtr filtr = new FindObjectLikeImport<Filtr>(filtrVoBl).throwExceptionIfNotFound().forString(savedFilterIdStr);

		// Saved filter content is always parsed as WQL, whatever the parser switch says.
		return Wql.toFilter(filtr.getObsahFiltru(), WqlEnvironment.from(voBl));
	}

    /**
     * Vraci globalni filtr pro list() a rowCount()
     */
    protected WSFilters.WSFilter getListFilters(WSValueObjectBL voBL) {
        // Hook for subclasses to add a filter to every list and count; null means no extra filter.
        return null;
    }

    /**
     * Method is able to deal with NamedFilter
     *
     * @param usePagingEvict see PagingIterator#usePagingEvict
     */
    public Iterator<? extends WSValueObject> listInternal(WSValueObjectBL voBL, String namedFilter, boolean usePagingEvict, Long offset, Long limit) throws WSBusinessException {
        WSFilters.WSFilter listFilter = getListFilters(voBL);
        if (namedFilter != null && ! namedFilter.isEmpty()) {
            Collection<WSNamedFilter> filters = voBL.getNamedFilters();
            for (WSNamedFilter filter: filters) {
                // Named filters are matched ignoring case; the BL's secondary filters are combined
                // into the filter handed to the named filter.
                if (namedFilter.equalsIgnoreCase(filter.getFilterId())) {
                    if (listFilter == null) {
                        listFilter = voBL.getSecondaryFilters();
                    }
                    if (voBL.getSecondaryFilters() != null) {
                        listFilter = WSFilters.and(listFilter, voBL.getSecondaryFilters());
                    }
                    return filter.pagingIterator(usePagingEvict, offset, limit, listFilter);
                }
            }
            // An unknown named filter name is a runtime error rather than an empty result.
            throw new RuntimeException("Uknown named filter '"+namedFilter+"'");
        }
        return new PagingIterator(voBL, listFilter, usePagingEvict, offset, limit, true);
    }

    public int getRowCountInternal(WSValueObjectBL voBL, String namedFilter) throws WSBusinessException {
        // Mirrors listInternal's filter resolution so counts and lists agree.
        WSFilters.WSFilter listFilter = getListFilters(voBL);
        if (namedFilter != null && ! namedFilter.isEmpty()) {
            Collection<WSNamedFilter> filters = voBL.getNamedFilters();
            for (WSNamedFilter filter: filters) {
                if (namedFilter.equalsIgnoreCase(filter.getFilterId())) {
                    if (listFilter == null) {
                        listFilter = voBL.getSecondaryFilters();
                    }
                    if (voBL.getSecondaryFilters() != null) {
                        listFilter = WSFilters.and(listFilter, voBL.getSecondaryFilters());
                    }
                    return filter.readRowCount(listFilter);
                }
            }
            throw new RuntimeException("Uknown named filter '"+namedFilter+"'");
        } 
        // View BLs are counted without the list filter; other BLs apply it.
        if (voBL instanceof WSViewBLImpl) {
            return voBL.readRowCount();
        } else {
            return voBL.readRowCount(listFilter);
        }
    }


    @Override
    public WSValueObject getByPK(WSValueObjectBL voBL, Long id) throws WSBusinessException {
        // The id is narrowed with intValue(), so values outside the int range wrap around before
        // the lookup.
        return  voBL.findByPk(id.intValue());
    }

    @Override
    public Object list(final RequestArgs requestArgs, final Long limit, final Long offset, final DataType dataType, final ParametersHolder parameters) throws WSBusinessException {
        // The whole list operation, including reading and rendering, runs inside one business
        // task.
        return getVoBL(requestArgs.getRequestContext()).doBusinessTask(new WSBusinessTxTask<Object>() {
            @Override
            public Object execute() throws WSBusinessException, WSDaoException {
                return listTx(requestArgs, limit, offset, dataType, parameters);
            }
        });
    }
	
		
	private Object listTx(RequestArgs requestArgs, Long limit, Long offset, DataType dataType, ParametersHolder parameters) throws WSBusinessException {
		// Missing paging parameters default to 20 rows from offset 0.
		if(limit == null) {
			limit = 20L;
		}
		if(offset == null) {
			offset = 0L;
		}
        final ListParameters listParameters = parameters.getParameter(ListParameters.class);
        final DetailParameters detailParameters = parameters.getParameter(DetailParameters.class); 
        XmlParameters xmlParameters = parameters.getParameter(XmlParameters.class);
		Set<AddonInfo> addonInfo = detailParameters.getAddonInfo(); 
		Set<String> relations = detailParameters.getRelations();
        InfoMode mode = detailParameters.getMode();
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
	    if (!voBL.getProject().hasReadPrivilege(formId)) {
	    	throw new WSAccessDeniedException("No permission");
	    }
		try {
            // Suggest mode needs a suggest-capable evidence; others answer 404. The default order
            // and all filters except full text are applied before the search.
            if (InfoMode.suggest == mode) {
                if (supportsSuggest(requestArgs)) {
                    setDefaultOrder(requestArgs, voBL);
                    prepareFilter(requestArgs, requestArgs.getRequestContext(), voBL, listParameters, true);
                    return handleSuggest(requestArgs, limit, offset, dataType, listParameters, voBL);
                } else {
                	throw new NotFoundException();
                }
			} else {
                // Requested orders replace the default ones; none requested means the default
                // order applies.
                ListParameters.Order[] ordersOrig = listParameters.getOrder();
                if (ordersOrig != null && ordersOrig.length > 0) {
                    Collection<WSOrder> orders = new ArrayList<WSOrder>();
                    for (ListParameters.Order order: ordersOrig) {
                        // Each property name is translated through the bean's all-properties
                        // dictionary into the internal name before it is validated.
                        Dictionary allPropertiesDictionary = voBL.getBeanSetting().getAllPropertiesDictionary();
                        order.setPropertyName(ApiHelper.translateToCz(order.getPropertyName(), allPropertiesDictionary));
                        // Only data-source properties and virtual SQL columns can be sorted; an
                        // active property gets a specific message, while any other name is
                        // reported as unknown.
                        if (!voBL.isDataSourceProperty(order.getPropertyName()) 
                                && ! voBL.isVirtualSqlFieldColumn(order.getPropertyName())) {
                            if (voBL.isActiveProperty(order.getPropertyName())) {
                                throw new WSBusinessException(String.format("Property '%s' is not usable for sorting.", order.getPropertyName()));
                            }
                            throw new UnknownPropertyException(order.getPropertyName());
                        }
                        // Each requested order becomes a WSOrder flagged ascending only for the
                        // ascending order type: "nazev" ascending gives WSOrder("nazev", true).
                        orders.add(new WSOrder(order.getPropertyName(), order.getOrderType() == ListParameters.Order.OrderType.ascending));
                    }
					voBL.setOrder(orders.toArray(new WSOrder[] {}));
                } else {
                    setDefaultOrder(requestArgs, voBL);
                }
                prepareFilter(requestArgs, requestArgs.getRequestContext(), voBL, listParameters, false);
                Iterator<? extends WSValueObject> voList = null;
                // PDF output does not read rows here because doGeneratePdf reads them itself after
                // applying the report's ordering.
                if (DataType.pdf != dataType) {
                    voList = readData(voBL, listParameters, limit, offset, dataType);
                }
                
                switch (dataType) {
                    case xml:
                    case csv:
                    case xls:
                    case dbf: {
                    	Integer rowCount = null;
                    	// The row count is added only when asked for, and computing it runs the
                    	// filter preparation a second time.
                    	if(parameters.getParameter(XmlParameters.class).getAddRowCount()) {
                            rowCount = getRowCount(requestArgs, parameters);
                    	}
                    	ByteArrayIfExceedFileOutputStream out = new ByteArrayIfExceedFileOutputStream();
                    	XMLStreamWriter file = WSToXml.createXMLStreamWriter(out);
                        DataWriter writer = new XMLDataWriter(file, new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()), new IncludePathMatcherImpl(xmlParameters.getIncludes()));
                        RelationHandler relationHandler = new RelationHandlerImpl(this, requestArgs, relations, addonInfo);
                        generateXml(writer, voBL, voList, detailParameters.getInfo(), detailParameters.getCustomDetail(), addonInfo, mode, rowCount, xmlParameters, false, relationHandler, dataType);
                        writer.close();
                        XmlContentWrapper res = new XmlContentWrapper(handleXSLT(false, parameters, out.getData(), voBL));
                        return res;
                    }
                    case json: {
                    	Integer rowCount = null;
                    	if(parameters.getParameter(XmlParameters.class).getAddRowCount()) {
                            rowCount = getRowCount(requestArgs, parameters);
                    	}
                    	ByteArrayIfExceedFileOutputStream out = new ByteArrayIfExceedFileOutputStream();
                    	// JSON output is written as UTF-8 through the same buffered stream type as
                    	// XML, then passed through the optional XSLT step.
                    	OutputStreamWriter wrout = new OutputStreamWriter(out, "utf-8");
                    	DataWriter writer = new JSONDataWriter(wrout, new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()), new IncludePathMatcherImpl(xmlParameters.getIncludes()));
                        RelationHandler relationHandler = new RelationHandlerImpl(this, requestArgs, relations, addonInfo);
                        generateXml(writer, voBL, voList, detailParameters.getInfo(), detailParameters.getCustomDetail(), addonInfo, mode, rowCount, xmlParameters, false, relationHandler, dataType);
                        writer.close();
                        JavaScriptContentWrapper res = new JavaScriptContentWrapper(handleXSLT(false, parameters, out.getData(), voBL));
                        return res;
                    }
                    case object:
                    	// Object output collects every row into memory; each row must implement
                    	// WSLastUpdateable for the cast to succeed.
                    	Collection<WSLastUpdateable> rslt = new ArrayList<WSLastUpdateable>();
                    	while(voList.hasNext()) {
                    		rslt.add((WSLastUpdateable) voList.next());
                    	}
                    	return rslt;
                    case isdocx:
                    case isdoc:
                        // ISDOC needs at least one row; generateIsdoc may still return null when
                        // none of the rows is an invoice.
                        if (voList.hasNext()) {
                            FileResult res = generateIsdoc(voBL, voList, requestArgs.getRequestContext(), parameters, dataType == DataType.isdocx);
                            return res;
                        } else {
                            throw new UnsupportedOperationException("ISDOC need at least one document");
                        }
                    case pdf: {
                        // voList is null here, which makes doGeneratePdf read the rows itself with
                        // these list parameters, limit and offset.
                        FileResult res = generatePdf(voBL, voList, requestArgs.getRequestContext(), parameters.getParameter(PdfParameters.class), listParameters, limit, offset);
                        return res;
                    }
                    case edi:
                    	try {
                            FileResult res = generateEDI(voBL, voList);
                            return res;
                        } catch (EDIException e) {
                            throw new WSBusinessException(e);
                        }
                    case rss: {
                        XmlContentWrapper res = new XmlContentWrapper(generateRSS(voBL, voList, 
								new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), ""),
								new Locale(requestArgs.getRequestContext().getUserContext().getLangCode())));
                        return res;
                    }
                    case icalendar: {
                    	FileResult res = generateICalendar(new Locale(requestArgs.getRequestContext().getUserContext().getLangCode()),
                                voBL, voList);
                        return res;
                    }
                    case vcard:
                        return generateVCard(voBL, voList);
                    default:
                        throw new UnsupportedOperationException("Not implemented yet. Do you want implement it?");
                }
            }
        } catch (UnsupportedEncodingException ex) {
            // Encoding, I/O and XML stream failures during rendering become unchecked DAO
            // exceptions.
            throw new WSDaoRTException(ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new WSDaoRTException(ex.getMessage(), ex);
        } catch (XMLStreamException ex) {
            throw new WSDaoRTException(ex.getMessage(), ex);
        }
	}

	private Iterator<? extends WSValueObject> readData(WSValueObjectBL voBL, ListParameters listParameters, Long limit, Long offset, DataType dataType) throws WSBusinessException {
		Iterator<? extends WSValueObject> voList;
		// Preselected ids sent as XML take precedence over named filters and paging.
		if(listParameters.getPreselectedIdsXml() != null) {
		    voList = new PreselectedVosIterator<WSValueObject>(listParameters.getPreselectedIdsXml(), voBL);
		} else {
		    // Paging eviction is switched off only for object and PDF output, both of which keep
		    // every returned row after reading (object returns them, PDF collects them into a
		    // list).
		    boolean usePagingEvict = dataType != DataType.object && dataType != DataType.pdf;
		    voList = listInternal(voBL, listParameters.getNamedFilter(), usePagingEvict, offset, limit);
		}
		return voList;
	}

	/**
	 * Nastavi vychozi serazeni
	 */
	private void setDefaultOrder(RequestArgs requestArgs, WSValueObjectBL voBL) throws WSBusinessException {
		// A null or empty default order leaves the BL's current order unchanged.
		WSOrder[] defaultOrders = getDefaultOrders(requestArgs);
		if (defaultOrders != null && defaultOrders.length > 0) {
		    voBL.setOrder(defaultOrders);
		}
	}

	
	
	/**
	 * Runs the suggest search and returns the requested page of matches with the total count and
	 * the query echoed back.
	 */
	private Object handleSuggest(RequestArgs requestArgs, Long limit, Long offset, DataType dataType, final ListParameters listParameters, WSValueObjectBL voBL) throws WSDaoException, XMLStreamException, IOException {
		// A missing query is searched as an empty string.
		String q = listParameters.getFullTextQuery();
		if (q == null) {
		    q = "";
		}
		// All matching rows are loaded first and paged in memory, so total is the full match
		// count.
		List<WSVoShortCut> all = voBL.findSuitableRows(q, 0, Integer.MAX_VALUE);
		int total = all.size();
		// Paging is clamped to the match list: with 7 matches, offset 5 and limit 20 give rows 5
		// to 7; offset 10 gives from = to = 7 and an empty page.
		int from = (int) offset.intValue();
		if (from > total) {
		    from = total;
		}
		int to = from + (int) limit.intValue();
		if (to > total) {
		    to = total;
		}
		List<WSVoShortCut> results = all.subList(from, to);
		
		switch (dataType) {
		    case xml:
		    	ByteArrayOutputStream out = new ByteArrayOutputStream();
		    	XMLStreamWriter file = WSToXml.createXMLStreamWriter(out);
		        DataWriter writer = new XMLDataWriter(file, new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()));
		        // XML places total and query as attributes of the root element, followed by one
		        // result per match with id and name.
		        writer.startObject("results");
		        writer.writeAttribute("total", total);
		        writer.writeAttribute("query", q);
		        writer.startArray(null, "result");
		        for (WSVoShortCut result: results) {
		            writer.startObject("result");
		            writer.value("id", result.getId());
		            writer.value("name", result.getTitle());
		            writer.endObject();
		        }
		        writer.endArray();
		        writer.endObject();
		        writer.close();
		        return new String(out.toByteArray(), "utf-8");
		    case json:
		    	StringWriter wrout = new StringWriter();
		    	writer = new JSONDataWriter(wrout, new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()));
		    	// JSON writes the result array first, then total and query as sibling values.
		    	writer.startArray(null, "results");
		    	for (WSVoShortCut result: results) {
		    		writer.startObject("results");
		    		writer.value("id", result.getId());
		    		writer.value("name", result.getTitle());
		    		writer.endObject();
		    	}
		    	writer.endArray();
		    	writer.value("total", total);
		    	writer.value("query", q);
		    	writer.close();
		    	return new JavaScriptContentWrapper(new ByteArrayInputStream(wrout.toString().getBytes("utf-8")));
		    case object:
		    	// Object format returns the sublist view of the loaded matches.
		    	return results; 
		    default:
		        throw new UnsupportedOperationException("Not implemented yet. Do you want implement it?");
		}
	}


	@Override
	public void delete(RequestArgs requestArgs, Long id) throws WSBusinessException {
		// Deletes one record after three checks in order: it must exist, must not be locked and
		// must be permitted.
		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
		WSValueObject vo = getByPK(voBL, id);
		if(vo == null) {
			throw new WSObjectNotFoundException(id, voBL.getVoClassName());
		} 
		if(vo instanceof Zamekable) {
			Zamekable zamekable = (Zamekable) vo;
			// Lock state is asked of the BL for form id 30100 for every lockable object; a locked
			// record raises a localized lock exception.
			ZamekBLImpl zamekBL = (ZamekBLImpl) voBL.getVoBL(30100);
			if(zamekBL.isZamknuto(zamekable)) {
				final String msg = voBL.getMessage("lockedRecordDeleteForbidden", "Zamčený záznam nelze vymazat.");
				throw new ZamekException(msg);
			}
		}
		// Record-level delete privilege and the evidence-wide delete prohibition must both allow
		// the deletion.
		if (!voBL.getProject().hasDeletePrivilege(formId, vo)
		 || deleteProhibited()) {
			throw new WSAccessDeniedException("No permission");
		}
		voBL.delete(id.intValue());
	}


	@Override
	public Evidence.ImportResultWrapper importData(RequestArgs requestArgs, ParametersHolder parameters, boolean dryRun, boolean failOnWarning, Long id, DataType resultDataType, DataType dataType, byte[] data) throws WSBusinessException {
		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
		// Views that have a master form (id above 0) import into the master BL instead of the view
		// itself.
		if (voBL instanceof WSViewBLImpl) {
			WSViewBLImpl viewBL = (WSViewBLImpl) voBL;
			if (viewBL.getMasterBeanFormId() > 0) {
				voBL = ((WSViewBLImpl) voBL).getMasterBeanVoBL();
			}
		}
		XmlParameters xmlParameters = parameters.getParameter(XmlParameters.class);
	    WSValueObject vo = null;
		// With an id the import updates that existing record and needs update permission plus no
		// edit prohibition; without an id no permission check is made here.
		if (id != null) { 
		    vo = getByPK(voBL, id);
			if (vo == null) {
				throw new WSObjectNotFoundException(id, voBL.getVoClassName());
			}
        	if (!voBL.getProject().hasUpdatePrivilege(formId, vo) 
        	 || editProhibited()) {
				throw new WSAccessDeniedException("No permission");
			}
		}

		InputStream is = null;
		ImportResultWrapper wrapper;
		// The raw bytes first pass through the optional input XSLT, so the format switch sees the
		// transformed stream.
		try {
			is = handleXSLT(true, parameters, new ByteArrayInputStream(data), voBL);
		    switch (dataType) { 
		        case xml:
					wrapper = importXml(requestArgs, voBL, resultDataType, dryRun, failOnWarning, vo, is, xmlParameters);
		        	break;
		        case edi:
		        	try {
						wrapper = importEDI(requestArgs, voBL, resultDataType, dryRun, failOnWarning, vo, is, xmlParameters);
					} catch (EDIException e) {
						throw new WSBusinessException(e);
					}
		        	break;
		        default:
		            throw new UnsupportedOperationException("Not implemented yet. Do you want implement it?");
		    }
		} catch (IOException e) {
			throw new WSBusinessException(e);
		} finally {
			// The transformed stream is always closed; a failure while closing is only logged, so
			// it cannot hide the import result.
			try {
				if(is != null) {
					is.close();
				}
			} catch (IOException exc) {
			    LOG.error(exc);
			}
		}
		return wrapper;
	}


	private PropertyType getType(int typeId, boolean isLokCiselnik) {
		// Properties backed by a localized dictionary are always reported as selects, whatever
		// their type id.
		if (isLokCiselnik) {
			return PropertyType.select;
		}
		// Example: type id 5 maps to relation and 8 to collection; any id outside 0 to 8 gives
		// other.
		switch (typeId) {
			case 0: return PropertyType.string;
			case 1: return PropertyType.integer;
			case 2: return PropertyType.numeric;
			case 3: return PropertyType.date;
			case 4: return PropertyType.logic;
			case 5: return PropertyType.relation;
			case 6: return PropertyType.datetime;
			case 7: return PropertyType.blob;
			case 8: return PropertyType.collection;
			default: return PropertyType.other;
		}
	}
	
    @Override
	public String fixPropertyName(RequestContext requestContext, String pn) throws WSBusinessException {
		// The public name "stitky" (any letter case) is mapped to the internal property
		// "vybKlice"; other names pass through unchanged.
		if (pn.equalsIgnoreCase("stitky")) {
			return "vybKlice";
		}
    	return pn;
	}

	@Override
	public boolean propertyIsSet(RequestContext requestContext, String pn) throws WSBusinessException {
		WSValueObjectBL voBL = getVoBL(requestContext);
		// Only "vybKlice" on value objects implementing Klicable counts as a set-valued property.
		if (pn.equalsIgnoreCase("vybKlice") && WSClassUtil.implementsInterface(voBL.getVoClass(), Klicable.class)) {
			return true;
		}
		return false;
	}

	
	@Override
	public Object fixExtIdForFilter(RequestContext requestContext, String pn, String stringValue) throws WSBusinessException {
		// Resolves a filter value written as an external reference into the numeric id of the
		// referenced record; null for properties that are not relations.
		if (stringValue == null) {
			return null;
		}
		WSValueObjectBL voBL = getVoBL(requestContext);
		boolean isRelation = false;
		WSValueObjectBL logika = null;
		boolean checkAccessPermission = true;
		boolean mustCloseLogika = false;
		try {
			WSValSetting settings = voBL.getValidationSetting(pn);
			// Validation type 5 marks a plain relation; its BL is created for this call and is
			// closed in finally.
			if (settings != null && settings.getTypeId() == 5) {
				isRelation = true;
				logika = voBL.createVoBL(pn);
				mustCloseLogika = true;
			} else if (voBL.getFkProperty(pn) != null) { // extended collections
				isRelation = true;
				logika = voBL.getVoBL(voBL.getFkPropertyFormId(pn));
				checkAccessPermission = false;
			} else if (pn.equalsIgnoreCase("vybKlice") && WSClassUtil.implementsInterface(voBL.getVoClass(), Klicable.class)) {
				isRelation = true;
				logika = voBL.getVoBL(20027);
				checkAccessPermission = false;
			} else if (pn.equalsIgnoreCase("stavyCeniku") && WSClassUtil.implementsInterface(voBL.getVoClass(), CenikAbstract.class)) {
				isRelation = true;
				logika = voBL.getVoBL(6045);
				checkAccessPermission = false;
			} else if ("id".equalsIgnoreCase(pn)) {
				isRelation = true;
				logika = voBL;
			}
			if (!isRelation) {
				return null;
			}
			// Lookup happens before the license check and throws when nothing matches, so the null
			// check after it only applies if the lookup returns null without throwing.
			final WSValueObject o = new FindObjectLikeImport(logika).throwExceptionIfNotFound().forString(stringValue);
			// The license check covers the plain-relation and "id" cases; properties not licensed
			// end in access denied.
			if ( checkAccessPermission && !voBL.isLicenseAllowedProperty(pn) ) {
				throw new WSAccessDeniedException("Property " + pn + " not accessible due to license");
			}
			if (o == null) {
		    	throw new WSObjectNotFoundException(stringValue, logika.getVoClassName());
			}
			return o.getId();
		} finally {
			// Only a BL created in this call is closed; borrowed BLs are left open.
			if (mustCloseLogika) {
				if (logika != null) {
					logika.close();
				}
			}
		}
	}

	@Override
    @SuppressWarnings("unchecked")
	public Collection<PropertyDescriptor> describeItem(RequestArgs requestArgs, Info info, CustomDetail customDetail, boolean isDevelopDoc) throws WSBusinessException {
		// The exporter may report a different form id than this helper's formId, and that form's
		// BL and read privilege are used for the description.
		XmlExporter xmlExporter = ExporterFactory.createXmlExporter(formId, getProject(requestArgs.getRequestContext()), null);
		Collection<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();
		WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext()).getVoBL(xmlExporter.getFormId());
        if (!voBL.getProject().hasReadPrivilege(xmlExporter.getFormId())) {
        	throw new WSAccessDeniedException("No permission");
        }
        Set<String> idProperties = null;
        Set<String> summaryProperties = null;
        Set<String> detailProperties = null;
        // Developer documentation also marks whether each property appears in the id, summary and
        // full exports, using three property sets built here.
        if (isDevelopDoc) {
        	idProperties = new HashSet<String>(xmlExporter.getExportedPropertiesList(Info.id, voBL, true));
        	summaryProperties = new HashSet<String>(xmlExporter.getExportedPropertiesList(Info.summary, voBL, true));
        	detailProperties = new HashSet<String>(xmlExporter.getExportedPropertiesList(Info.full, voBL, true));
        }
		String [] properties;
		// With an info level, the property list is what that export level (and optional custom
		// detail) would write; otherwise it is the BL's visible properties, respecting the user's
		// column choice.
		if (info != null) {
			if (customDetail != null) {
				xmlExporter.setCustomDetail(customDetail);
			}
			properties = (String[]) xmlExporter.getExportedPropertiesList(info, voBL, true).toArray(new String[0]);
			xmlExporter = null;
		} else {
			properties = voBL.getVisibleProperties(); //respects column selection
		}
		WSBundle bundle = WSBundle.getBundle(requestArgs.getRequestContext().getUserContext().getLangCode());
		
		Map<String, WSColumn> columns = null;
		// Column layout (width, order, visibility) is loaded only when the project holds columns
		// for this bean's resource key.
		if(voBL.getProject().getColumnHelper().containsColumns(voBL.getBeanResourceKey())) {
			columns = voBL.getProject().getColumnHelper().getColumns(voBL.getBeanResourceKey());
		}
		List<String> importedProperties = null;
		// An importer over an empty import context is used only to learn which properties can be
		// imported; that list feeds isWritable.
		ImportContext ctx = new EmptyImportContext((WSValueObjectBLImpl) voBL);
		XmlImporter xmlImporter = ImporterFactory.createXmlImporter((WSValueObjectBLImpl) voBL, ctx, false, false);
		importedProperties = xmlImporter.getImportedPropertiesList();
		xmlImporter = null;
		ctx = null;
		
		
		Set<String> propsWithBL = new HashSet<String>();
		
		// Properties with business logic are found by reflection: a BL method "postValNazev" or an
		// accessor method "propertyChangeNazev" marks the property "nazev".
		for(Method method : voBL.getClass().getMethods()) {
		    addPropName(method, propsWithBL, "postVal");
		}
		for(Method method : voBL.createAccessor().getClass().getMethods()) {
		    addPropName(method, propsWithBL, "propertyChange");
		}
		
		WSRelation[] relations = voBL.getVisibleRelations();
		// Subclasses may name extra collection properties through getCollectionPropertyNames,
		// which affects matching in the relation loop below.
		final Set<String> collectionPropertyNames = getCollectionPropertyNames(requestArgs);
		Dictionary fkPropsDictionary = null;
		
		for(String pn : properties) {
			WSValSetting settings = voBL.getValidationSetting(pn);
			// Properties without validation settings are not described at all.
			if(settings == null) {
				continue;
			}
			final PropertyType propertyType = getType(settings.getTypeId(), settings.isLokCiselnik());
			// Relation properties are described only when they are part of the data source; hidden
			// types are skipped.
			if (propertyType != PropertyType.relation 
			|| voBL.isDataSourceProperty(pn)) { // relation properies in datasource
				if (ApiHelper.isHiddenType(propertyType)) {
					continue;
				}
				String name = "";
				String title = "";
				if (bundle != null) {
					// The short name is the bundle abbreviation, falling back to the title when no
					// abbreviation exists; without a bundle entry both stay empty.
					WSLangSetting langSettings = bundle.getLangSetting(8, voBL.getBeanResourceKey(), pn);
					if (langSettings != null) {
						name = langSettings.getAbbreviation();
						if (name == null) {
							name = langSettings.getTitle();
						}
						title = langSettings.getTitle();
					}
				}
				boolean showToUser = voBL.isVisibleProperty(pn);
				// "id" and "lastUpdate" are never shown to users, whatever their visibility
				// setting.
				if (pn.equalsIgnoreCase("id") || pn.equalsIgnoreCase("lastUpdate")) {
					showToUser = false;
				}
				int fkFormId = 0;
				EvidenceType fkEvidenceType = null;
				
				Set<String> evidenceVariants = null;
				Set<EvidenceType> evidenceTypeVariants = null;
				
				String fkFormName = null;
				String fkPropertyName = null;
				Boolean fkEvidenceAccessible = null; 
				if (settings.getTypeId() == 5) {
					fkFormId = voBL.getFkPropertyFormId(pn);
					// A foreign-key form id of -1 means no target form, leaving the evidence type,
					// form name and accessibility unset.
					if (fkFormId != -1) {
						fkEvidenceType = companyContext.getEvidenceTypeForVoBL(voBL.getVoBL(fkFormId));
						fkFormName = WSFormInfoSettings.getFormInfo(fkFormId).getTitle() + " " + fkFormId;
						fkEvidenceAccessible = voBL.getProject().hasReadPrivilege(fkFormId);
					}
					// In developer documentation, relations without a single target evidence type
					// list the evidence variants their target class can take.
					if (fkEvidenceType == null 
					&& isDevelopDoc) {
					    Class fkVoClass = voBL.getFkPropertyVoClazz(pn);
					    evidenceVariants = MultiEvidenceTypeProcessor.getEvidenceSubTags(voBL.getBaseService(), fkVoClass);
					    evidenceTypeVariants = MultiEvidenceTypeProcessor.getEvidenceSubTypes(voBL.getBaseService(), fkVoClass);
					}
				}
				if (propertyType == PropertyType.collection) {
					for (int i = 0; i < relations.length; i++) {
						// Collection properties take their target form, evidence type, FK property
						// and dictionary from matching relations; when several match, later ones
						// overwrite earlier ones.
						if (pn.equals(relations[i].getCollectionName()) || collectionPropertyNames.contains(pn)) {
							fkFormId = relations[i].getFormId();
							WSValueObjectBL fkVoBL =  voBL.getVoBL(fkFormId);
							fkEvidenceType = companyContext.getEvidenceTypeForVoBL(fkVoBL);
							fkFormName = WSFormInfoSettings.getFormInfo(fkFormId).getTitle() + " " + fkFormId;
							fkPropertyName = relations[i].getFkPropName();
							fkEvidenceAccessible = voBL.getProject().hasReadPrivilege(fkFormId);
							fkPropsDictionary = fkVoBL.getBeanSetting().getAllPropertiesDictionary();
						} 
					}
				}
				boolean isVisible = true;
				// Only data-source properties are reported as sortable, matching the sorting rule
				// in listTx.
				boolean isSortable = voBL.isDataSourceProperty(pn);
				boolean isHighlight = false;
				Integer order = null;
				Integer width = null;
				if(columns != null) {
					// The column is looked up by the property name, so each property gets its
					// own width, order and visibility.
					WSColumn column = columns.get(pn);
					if(column != null) {
						width = column.getSirka();
						order = column.getPoradi();
						isVisible = column.isVisible();
					}
				}
				Object descriptor;
				if (isDevelopDoc) {
					List<LokCisDescriptor> possibleValues = new ArrayList<LokCisDescriptor>();
					// Localized-dictionary properties list their allowed codes, each titled from
					// bundle group 7 in the user's language.
					if (settings.isLokCiselnik()) {
		                WSLokCiselnikBLImpl lokCisBl = (WSLokCiselnikBLImpl) voBL.getVoBL(100);  
		                
		                String lokCiselnikName = null;
		                try {
		                	lokCiselnikName = voBL.getLokCiselnikName(settings.getName());
		                	if (lokCiselnikName != null && !lokCiselnikName.isEmpty()) {
				                List<WSLokCiselnik> ciselniky = lokCisBl.readCiselnikItems(lokCiselnikName);
				                for (WSLokCiselnik wSLokCiselnik : ciselniky) {
									LokCisDescriptor lc = new LokCisDescriptor(
											wSLokCiselnik.getKod(), bundle != null ? bundle.getTitle(7, wSLokCiselnik.getKod(), true) : ""); 
					                possibleValues.add(lc);
								}
		                	}
		                } catch (WSDaoException ex) {
		                	String msg = WSConfig.getMessageTitle("daoZaznamyLokCiselnikSeNepodariloNacist",
		                			"Záznamy pro lokalizovaný číselník (#%p) se nepodařilo načíst z datového zdroje.", 
		                			new Object[]{lokCiselnikName}
		                	);
		                	throw new WSBusinessRTException(msg, ex);
		                }
					}
					// An empty list of possible values is reported as null rather than as an empty
					// list.
					if (possibleValues.isEmpty()) {
						possibleValues = null; 
					} 
					// A property is writable only when the user may edit it and the importer
					// accepts it.
					boolean isWritable = voBL.getProject().hasEditablePrivilege(formId, null, pn) 
					                   && importedProperties.contains(pn);
					boolean isOverwritable = isWritable;
					boolean isUpperCase = settings.isUpperCase();
					boolean isLowerCase = settings.isLowerCase();
					boolean mandatory = settings.isMandatory();
					// -1 in the validation settings means no limit, reported as null.
					Integer maxLength = (settings.getMaxLength() != -1 ? settings.getMaxLength() : null); 
					Integer minLength = (settings.getMinLength() != -1 ? settings.getMinLength() : null);
					Integer digits = (settings.getDigits() != -1 ? settings.getDigits() : null);
					Integer decimal = (settings.getDecimal() != -1 ? settings.getDecimal() : null);
					Double minValue = (voBL.getValidationSettingsMinValue(settings) != -1 ? voBL.getValidationSettingsMinValue(settings) : null);
					Double maxValue = (voBL.getValidationSettingsMaxValue(settings) != -1 ? voBL.getValidationSettingsMaxValue(settings) : null);
					String mask = settings.getMask(); 
					List<String> links = new ArrayList<String>();
					if(settings.getLink() != null) {
						links.add(settings.getLink());
					}
					descriptor = new PropertyDescriptorDeveloper(
							showToUser,
							pn, name, title, propertyType, isSortable, isVisible, width,
							isHighlight, isWritable, isOverwritable, propsWithBL.contains(pn), possibleValues, fkEvidenceType, fkFormName, fkPropertyName, fkFormId, fkEvidenceAccessible,
							mandatory, minLength, maxLength, digits, decimal, minValue, maxValue, mask, idProperties.contains(pn), summaryProperties.contains(pn), detailProperties.contains(pn), links, isUpperCase, isLowerCase, evidenceVariants, evidenceTypeVariants);
				} else {
					descriptor = new PropertyDescriptor(showToUser, pn, name, title, propertyType, fkEvidenceType, fkFormName, fkPropertyName, fkFormId, fkEvidenceAccessible, isSortable, isVisible, width, isHighlight);
				}
				
				
				
				// The original property is listed unless its aliases replace it; each
				// non-deprecated alias is added as a copy of the descriptor under the alias name,
				// remembering the original name.
				if (XmlAliases.shouldShowOriginalOf(voBL.getVoClass(), voBL.getModulKey(), pn)) {
					((Collection) list).add(descriptor);
				}
				for (XmlAliases.Alias alias : XmlAliases.aliasesFor(voBL.getVoClass(), voBL.getModulKey(), pn)) {
				    if (alias.isDeprecated()) {
				        continue;
				    }
				    String aliasName = alias.getName();
				    
					Object aliasDescriptor;
					
					if (descriptor instanceof PropertyDescriptorDeveloper) {
					    PropertyDescriptorDeveloper pdd = ((PropertyDescriptorDeveloper) descriptor);
					    aliasDescriptor = new PropertyDescriptorDeveloper(pdd.getShowToUser(), 
                                aliasName, pdd.getName(), pdd.getTitle(), pdd.getType(), 
                                pdd.getIsSortable(), pdd.getIsVisible(), pdd.getWidth(), pdd.getIsHighlight(), 
                                pdd.getIsWritable(), pdd.getIsOverWritable(), pdd.getHasBusinessLogic(), pdd.getPossibleValues(), 
                                pdd.getFkEvidenceType(), pdd.getFkName(), pdd.getFkPropertyName(), pdd.getFkFormId(), pdd.getFkEvidenceAccessible(), 
                                pdd.getMandatory(), pdd.getMinLength(), pdd.getMaxLength(), pdd.getDigits(), pdd.getDecimal(), pdd.getMinValue(), pdd.getMaxValue(), pdd.getMask(),
                                pdd.isInId(), pdd.isInSummary(), pdd.isInDetail(), pdd.getLinks(), pdd.getIsUpperCase(), pdd.getIsLowerCase(), pdd.getEvidenceVariants(), pdd.getEvidenceTypeVariants());
					} else {
					    aliasDescriptor = new PropertyDescriptor(((PropertyDescriptor) descriptor).getShowToUser(),
                            aliasName, ((PropertyDescriptor) descriptor).getName(), ((PropertyDescriptor) descriptor).getTitle(), 
                            ((PropertyDescriptor) descriptor).getType(), ((PropertyDescriptor) descriptor).getFkEvidenceType(), 
                            ((PropertyDescriptor) descriptor).getFkName(), ((PropertyDescriptor) descriptor).fkPropertyName, ((PropertyDescriptor) descriptor).getFkFormId(), 
                            ((PropertyDescriptor) descriptor).getFkEvidenceAccessible(), ((PropertyDescriptor) descriptor).getIsSortable(), 
                            ((PropertyDescriptor) descriptor).getIsVisible(), ((PropertyDescriptor) descriptor).getWidth(), ((PropertyDescriptor) descriptor).getIsHighlight());
					    
					}
					
					((Collection) list).add(aliasDescriptor);
                    ((PropertyDescriptor) aliasDescriptor).setOriginalPropertyName(pn);
				}
				
			}
        }
		voBL.getBeanSetting().getAllPropertiesDictionary();
		// Properties restricted for this bean are removed last, using the bean's dictionaries and
		// the dictionary of the last matched collection target.
		ApiHelper.removeRestrictedDescriptors(list,
				voBL.getBeanSetting().getCxRestrictedProperties(),
				voBL.getBeanSetting().getAllPropertiesDictionary(),
				voBL.getBeanSetting().getLokCiselnikDictionary(),
				fkPropsDictionary);
		return list;
	}

    /**
     * Hook for subclasses; the default names no extra collection properties.
     */
    protected Set<String> getCollectionPropertyNames(RequestArgs requestArgs) {
        return new HashSet<String>();
    }

    private void addPropName(Method fromMethod, Set<String> toPropNames, final String methodNamePrefix) {
        String methodName = fromMethod.getName();
        if (methodName.startsWith(methodNamePrefix)) {
            // Every occurrence of the prefix is removed and the first letter lowered:
            // "postValCena" gives "cena".
            toPropNames.add(StringUtils.uncapitalize(methodName.replace(methodNamePrefix, "")));
        }
    }

    @Override
    public Dictionary getDictionary(RequestArgs requestArgs) {
        XmlExporter xmlExporter = ExporterFactory.createXmlExporter(formId, getProject(requestArgs.getRequestContext()), null);
        // The dictionary comes from the exporter's form, which may differ from formId, as in
        // describeItem.
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext()).getVoBL(xmlExporter.getFormId());
        return voBL.getBeanSetting().getAllPropertiesDictionary();
    }

    @Override
    public boolean getHasReports(RequestArgs requestArgs) {
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        try {
        	WSReportImpl reportBL = new WSReportImpl();
            reportBL.setDataBL(voBL);
            reportBL.setLocaleCode(requestArgs.getRequestContext().getUserContext().getLangCode());
			// Any failure while listing reports is rethrown unchecked instead of reporting no
			// reports.
			return !reportBL.getReportsForForm(voBL.getFormInfo(), voBL.getProject()).isEmpty();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

	@Override
	public ReportDescriptor getDefaultReport(RequestArgs requestArgs) throws WSBusinessException {
		// This and the following RequestArgs overloads only unwrap the request context and
		// delegate to the overloads that take a RequestContext.
		return getDefaultReport(requestArgs.getRequestContext());
	}

	@Override
	public Collection<ReportDescriptor> getReports(RequestArgs requestArgs) {
		return getReports(requestArgs.getRequestContext());
	} 

    @Override
    public Collection<WSNamedFilterDescriptor> getNamedFilters(RequestArgs requestArgs) throws WSBusinessException {
        return getNamedFilters(requestArgs.getRequestContext());
    }

    @Override
    public Collection<WorkflowDescriptor> getWorkflows(RequestArgs requestArgs) {
        return getWorkflows(requestArgs.getRequestContext());
    }

    @Override
    public void startWorkflow(RequestArgs requestArgs, Object object, String processId, Map<String, Object> variables) throws WSBusinessException {
        startWorkflow(requestArgs.getRequestContext(), object, processId, variables); 
    }

    @Override
    public void workflowSignal(RequestArgs requestArgs, Object object, String signalId, Map<String, Object> variables) throws WSBusinessException {
        workflowSignal(requestArgs.getRequestContext(), object, signalId, variables);
    }

    @Override
    public void workflowMessage(RequestArgs requestArgs, Object object, String messageId,  Map<String, Object> variables) throws WSBusinessException {
        workflowMessage(requestArgs.getRequestContext(), object, messageId, variables);
    }

    @Override
    public void workflowClaimTask(RequestArgs requestArgs, Object object) throws WSBusinessException {
        workflowClaimTask(requestArgs.getRequestContext(), object);
    }

    @Override
    public void workflowAddCommentToTask(RequestArgs requestArgs, Object object, String message) throws WSBusinessException {
        workflowAddCommentToTask(requestArgs.getRequestContext(), object, message);
    }

    @Override
    public void workflowUnclaimTask(RequestArgs requestArgs, Object object) throws WSBusinessException {
        workflowUnclaimTask(requestArgs.getRequestContext(), object);
    }

    @Override
    public void workflowAssignTask(RequestArgs requestArgs, Object object, String username) throws WSBusinessException {
        workflowAssignTask(requestArgs.getRequestContext(), object, username);
    }

    @Override
    public void workflowCompleteTask(RequestArgs requestArgs, Object object, Map<String, Object> variables) throws WSBusinessException {
        workflowCompleteTask(requestArgs.getRequestContext(), object, variables);
    }

    @Override
    public boolean getHasWorkflows(RequestArgs requestArgs) {
        return getHasWorkflows(requestArgs.getRequestContext());
    }

    @Override
    public Map<String, Evidence> getRelations(RequestArgs requestArgs,  Object parent, boolean addAliases) {
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        return getRelations(requestArgs, parent, addAliases, voBL);
    }

    public final Map<String, Evidence> getRelations(RequestArgs requestArgs,  Object parent, boolean addAliases, WSValueObjectBL voBL) {
        Map<String, Evidence> evMap = new HashMap<String, Evidence>();
        // The relation list is copied so modifyVisibleRelations can change it without touching the
        // BL's array.
        ArrayList<WSRelation> visibleRelations = new ArrayList<WSRelation>(Arrays.asList(voBL.getVisibleRelations()));
        modifyVisibleRelations(visibleRelations);
        for (WSRelation relation: visibleRelations) {
            int subFormId = relation.getFormId();
            EvidenceType evType = ((CompanyContextImpl) getCompanyContext()).getEvidenceTypeForVoBL(voBL.getVoBL(subFormId));
            // A relation is exposed only when its form maps to an evidence type and the user may
            // read that form.
            if (evType != null && baseService.getProject().hasReadPrivilege(subFormId)) {
                String relationName = relation.getCollectionName();
                // Relations without a collection name use the evidence type's first alias path;
                // named ones use their first alias when it is not deprecated.
                if (relation.getCollectionName() == null) {
                    relationName = evType.getAliasPaths()[0];
                } else {
                    Set<Alias> aliases = XmlAliases.aliasesFor(voBL.getVoClass(), relationName);
                    Alias firstAlias = aliases.isEmpty() ? null : aliases.iterator().next();
                    if ( firstAlias != null && !firstAlias.isDeprecated()) {
                        relationName = firstAlias.getName();
                    }
                }
                String fkPropName = relation.getFkPropName();
				WSValueObjectBL subVoBL = voBL.getVoBL(subFormId);
                // For document items, the generic "doklad" FK is replaced by the property the item
                // BL actually links through.
                if (subVoBL instanceof PolDoklBLImpl && "doklad".equals(fkPropName)) {
                    fkPropName = ((PolDoklBLImpl)subVoBL).getDokladProperty(); 
                }
                SubCollectionEvidenceHelper sch = new SubCollectionEvidenceHelper(companyContext, subFormId, evType, (WSValueObject) parent, fkPropName, relationName);
                // With aliases the same helper is also registered under every alias path and the
                // main path; later puts overwrite earlier ones for the same key.
                if (addAliases) {
                    for (String aliasPath: evType.getAliasPaths()) {
                        evMap.put(aliasPath, sch);
                    }
                    evMap.put(evType.getPath(), sch);
                }
                evMap.put(relationName, sch);
            }
        }
        // Document BLs add "vazby" only when the subclass, which must implement DokladEvidence,
        // reports that links are available.
        if (voBL instanceof DokladBL) {
            if (((DokladEvidence) this).getCanVazby(requestArgs)) {
            	evMap.put("vazby", new VazbaEvidenceHelper(companyContext, (Doklad) parent, getEvidenceType()));
            }
        }
		if (voBL instanceof PrilohableBL) {
			// Attachments are offered when the user can read form 1029 or the attachment form of
			// this BL.
			if (baseService.getProject().hasReadPrivilege(1029)
					|| baseService.getProject().hasReadPrivilege(((PrilohableBL) voBL).getPrilohyFormId())) {
				evMap.put("prilohy", new AttachmentEvidenceHelper(companyContext, (WSValueObject) parent, (PrilohableBL) voBL, this));
			}
			
        }
        // User-defined relations need a resource key on the BL and read access to form 30028.
        if (voBL.getUserRelationsResourceKey() != null && baseService.getProject().hasReadPrivilege(30028)) {
            evMap.put("uzivatelske-vazby", new UzivVazbaEvidenceHelper(companyContext, (WSValueObject) parent, getEvidenceType()));
        }
        if (voBL instanceof UdalostableBL) {
            // Events are added for read access to form 4010 unless a relation already claimed the
            // key "udalosti".
            if (baseService.getProject().hasReadPrivilege(4010) && !evMap.containsKey("udalosti")) {
                evMap.put("udalosti", new UdalostObjektuEvidenceHelper<>(companyContext, (WSValueObject) parent, (UdalostableBL) voBL, this));
            }
        }

        return evMap;
    }

    /**
     * Subclass hook that may add, remove or reorder relations before the sub-evidence map is
     * built.
     */
    protected void modifyVisibleRelations(List<WSRelation> relations) {
        // to be overriden
    }

    @Override
    public Collection<Evidence> getSubEvidences(RequestArgs requestArgs, Object parent) {
        // Without aliases each sub-evidence appears under its relation name or extra key only.
        return getRelations(requestArgs, parent, false).values();
    }

    @Override
    public Evidence getSubEvidence(RequestArgs requestArgs, SubEvidenceParams subEvidenceParams) throws WSBusinessException {
		Object parent = subEvidenceParams.getParent();
        String subEvidenceName = subEvidenceParams.getSubEvidenceName();
        // Aliases are included so a sub-evidence can be reached by any of its paths; an unknown
        // name returns null.
        return getRelations(requestArgs, parent, true).get(subEvidenceName);
    }

    @Override
    public Collection<ActionDescriptor> getActions(RequestArgs requestArgs, Object instance) throws WSBusinessException {
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        Collection<ActionDescriptor> actions = new ArrayList<ActionDescriptor>();
        // Without read privilege no actions are returned, not even the BL's own.
        if (!voBL.getProject().hasReadPrivilege(formId)) {
            return actions;
		}
        if (voBL.getProject().hasCreatePrivilege(formId)
		 && !newProhibited()) {
            actions.add(createNewActionDesc(voBL.getBundle()));
            // Copy is offered only together with new, because it also creates a record.
            if (!copyProhibited()) {
                actions.add(createCopyActionDesc((WSValueObject) instance, voBL.getBundle()));
            }
        }
        if (voBL.getProject().hasUpdatePrivilege(formId, (WSValueObject) instance) 
         && !editProhibited()) {
            actions.add(createEditActionDesc(voBL.getBundle()));
        }
        if (voBL.getProject().hasDeletePrivilege(formId, (WSValueObject) instance) 
         && !deleteProhibited()) {
            actions.add(createDeleteActionDesc(voBL.getBundle()));
        }
        // Evidence-specific actions from the BL follow the standard ones.
        actions.addAll(voBL.getActionDescriptors((WSValueObject) instance));
        return actions;
    }

    protected ActionDescriptor createNewActionDesc(WSBundle bundle) {
        // Standard action titles come from bundle group 1 in the BL's language.
        String title = bundle.getTitle(1, "add", true);
        return new ActionDescriptor("new", title, ActionMakesSense.ONLY_WITHOUT_INSTANCE_AND_NOT_IN_CREATE, false, ActionDescriptorIsService.NO);
    }

    protected ActionDescriptor createCopyActionDesc(WSValueObject instance, WSBundle bundle) {
        String title = bundle.getTitle(1, "newWithCopy", true);
        // Copy links point at the list with ";copy=<id>", or ";copy=" when no instance is given.
        return new ActionDescriptor("copy", title, ActionMakesSense.ONLY_WITH_INSTANCE_AND_NOT_IN_EDIT, false, ActionDescriptorIsService.ON_MOBILE)
               .withOwnUrl(";copy=" + (instance != null ? instance.getId() : ""))
               .withOwnPrefix(Prefix.LIST);
    }

    protected ActionDescriptor createEditActionDesc(WSBundle bundle) {
        String title = bundle.getTitle(1, "edit", true);
        return new ActionDescriptor("edit", title, ActionMakesSense.ONLY_WITH_INSTANCE_AND_NOT_IN_EDIT, false, ActionDescriptorIsService.NO);
    }

    protected ActionDescriptor createDeleteActionDesc(WSBundle bundle) {
        String title = bundle.getTitle(1, "delete", true);
        return new ActionDescriptor("delete", title, ActionMakesSense.ONLY_WITH_INSTANCE, false, ActionDescriptorIsService.NO);
    }

    @Override
    public Object processAction(RequestArgs requestArgs, String actionName, Long id, DataType dataType) throws WSBusinessException {
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        WSValueObject vo = null;
        // Existing records need update permission; a call without an id needs create permission
        // instead.
        if (id != null) { 
        	vo = voBL.findByPk(id.intValue());
        	if (vo == null) {
            	throw new WSObjectNotFoundException(id, voBL.getVoClassName());
            }
    		if (!voBL.getProject().hasUpdatePrivilege(formId, vo)) {
    			throw new WSAccessDeniedException("No permission");
    		}
        } else if (!voBL.getProject().hasCreatePrivilege(formId)) {
			throw new WSAccessDeniedException("No permission");
		}
        // Actions the BL does not know are ignored; the method always returns null, whatever the
        // action did.
        ActionTask<WSValueObject> actionTask = voBL.getActionTask(actionName, vo);
        if (actionTask != null) {
            actionTask.perform(vo);
        }
        return null;
    }

    @Override
    public boolean supportPaging(RequestArgs requestArgs) throws WSBusinessException {
    	// Every evidence served by this helper supports paging.
    	return true;
    }

	@Override
	public List<? extends WSIdable> list(RequestArgs requestArgs, final Long offset,
			final Long limit) throws WSBusinessException {
		
        final WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());
		// Rows are read inside a business task with no named filter and no paging eviction and are
		// returned as a fully loaded list; this overload takes offset before limit.
		return (List) logika.doBusinessTask(new WSBusinessTxTask<List<WSValueObject>>() {
			@Override
			public List<WSValueObject> execute() throws WSBusinessException, WSDaoException {
				List<WSValueObject> list = new ArrayList<WSValueObject>();
				final Iterator<? extends WSValueObject> iter = listInternal(logika, null, false, offset, limit);
				while (iter.hasNext()) {
					list.add(iter.next());
				}
				return list;
			}
		});
	}


	protected WSFilterGroups getFilterGroupsInternal(RequestArgs requestArgs, Map<String, String> quickFilters)
			throws WSBusinessException {
		WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());
		// Groups are rebuilt on each call; every selection is cleared and then set only for groups
		// named in quickFilters with a non-empty value, so {"stav": "x"} selects item "x" of group
		// "stav".
		WSFilterGroups groups = logika.createPreparedFilters();
		for (WSFilterGroup<?> group : groups.getAll()) {
			group.setSelectedItem(null);
			if (quickFilters != null && quickFilters.containsKey(group.getName())) {
				String filterValue = quickFilters.get(group.getName());
				if (filterValue != null && !filterValue.isEmpty()) {
					WSFilterObject selectedItem = group.getItem(filterValue);
					group.setSelectedItem(selectedItem);
				}
			}
		}
		return groups;
	}

	public List<? extends EvidenceFilterGroup> getFilterGroups(RequestArgs requestArgs, Map<String, String> quickFilters)
			throws WSBusinessException {
		// Public view of the same groups used to build quick-filter conditions in prepareFilter.
		return getFilterGroupsInternal(requestArgs, quickFilters).getAll();
	}



	@Override
	public Object getExporter(RequestArgs requestArgs) throws WSBusinessException {
		WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());
		// Returns a new exporter for the BL's form with no relation handler.
		XmlExporter exporter = ExporterFactory.createXmlExporter(logika.getFormInfo().getId(), logika.getProject(), null);
		return exporter;
	}

	@Override
	public Map<String, EditInfo> getEditInfo(RequestArgs requestArgs, Object aValueObject) throws WSBusinessException {
		final Map<String, EditInfo> result = new HashMap<String, EditInfo>();
		// Non-value-object input yields an empty map; view rows are first converted to their
		// underlying value object.
		if (aValueObject instanceof WSValueObject) {
			WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
			WSValueObject valueObject = (aValueObject instanceof WSViewVo)
					? voBL.convertToVo((WSViewVo) aValueObject)
					: (WSValueObject) aValueObject;
			XmlExporter exporter = ExporterFactory.createXmlExporter(voBL.getFormInfo().getId(), voBL.getProject(), null);
			WSBeanAccessibility accessibility = voBL.createAccessibilityManager(valueObject).getMasterVoAccessibility();
			// Edit info covers every property of the full export that has validation settings;
			// null results are left out of the map.
			List<String> propertyNames = exporter.getExportedPropertiesList(Info.full, voBL, true);
			for (String propertyName : propertyNames) {
				WSValSetting valSetting = voBL.getValidationSetting(propertyName);
				if (valSetting != null) {
					Object propertyValue = valueObject.getValue(propertyName);
					EditInfo ei = buildPropEditInfo(exporter, valueObject, voBL, accessibility,
							propertyName, valSetting, propertyValue);
					if (ei!=null) {
						result.put(propertyName, ei);
					}
				}
			}

		}
		return result;
	}
	
	/**
	 * Sestavi informace o editovatelnosti property pri stavajicich hodnotach; potomci mohou prepsat
	 */
	protected EditInfo buildPropEditInfo(XmlExporter exporter, WSValueObject valueObject, WSValueObjectBL voBl ,
			WSBeanAccessibility accessibility, String propertyName, WSValSetting valSetting,
			Object propertyValue) throws WSBusinessException {
		// Subclasses may override this to adjust editability for specific properties; the default
		// lets the exporter compute it.
		return exporter.fillInEditInfo(propertyName, accessibility, valSetting, voBl, valueObject, propertyValue);
	}


    @Override
    public boolean newProhibited() {
        // New users are refused when user creation is disabled; a fixed set of other evidence
        // types never allows new records.
        if (evidenceType == EvidenceType.UZIVATELE && ! EnabledAuthAbilities.createUser()) {
            return true;
        }
        return evidenceType.equals(EvidenceType.NASTAVENI) ||
                evidenceType.equals(EvidenceType.PSC) ||
                evidenceType.equals(EvidenceType.CLENENI_DPH) ||
                evidenceType.equals(EvidenceType.UCETNI_OSNOVA) ||
                evidenceType.equals(EvidenceType.PRODEJKA) ||
                evidenceType.equals(EvidenceType.EET_KOMUNIKACE);
    }

    @Override
    public boolean copyProhibited() {
        // Copying is refused wherever creating is, and also for OSOBA and PRACOVNI_POMER.
        return newProhibited() || evidenceType.equals(EvidenceType.OSOBA) || evidenceType.equals(EvidenceType.PRACOVNI_POMER);
    }

    @Override
    public boolean editProhibited() {
        // Editing is refused for a fixed set of evidence types; user records are not listed here.
        return evidenceType.equals(EvidenceType.PSC) ||
                evidenceType.equals(EvidenceType.CLENENI_DPH) ||
                evidenceType.equals(EvidenceType.UCETNI_OSNOVA) ||
                evidenceType.equals(EvidenceType.PRODEJKA);
    }

    @Override
    public boolean deleteProhibited() {
        // Deleting users follows the delete-user ability; a fixed set of other evidence types
        // never allows deletion.
        if (evidenceType == EvidenceType.UZIVATELE && ! EnabledAuthAbilities.deleteUser()) {
            return true;
        }
        return evidenceType.equals(EvidenceType.NASTAVENI) ||
                evidenceType.equals(EvidenceType.PSC) ||
                evidenceType.equals(EvidenceType.UCETNI_OSNOVA) ||
                evidenceType.equals(EvidenceType.CLENENI_DPH);
    }

    @Override
    public boolean canCreate(RequestArgs requestArgs) {
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        // Creation needs both the project's create privilege and no evidence-level prohibition,
        // the same test getActions uses for "new".
        return voBL.getProject().hasCreatePrivilege(formId) && !newProhibited();
    }

    @Override
    public ObjectTitle getObjectTitle (RequestArgs requestArgs) {
        // No object title is provided by default.
        return null;
    }

    @Override
    public EvidenceType getEvidenceTypeFor(RequestArgs requestArgs, String beanKey) {
        WSValueObjectBL masterBl = getVoBL(requestArgs.getRequestContext());
        VazbaTypBLImpl vazbaTypBl = (VazbaTypBLImpl) masterBl.getVoBL(30027);
        // The bean key is resolved through the BL for form id 30027 to form info, and the evidence
        // type is looked up from that form's BL.
        VazbaTypBLImpl.VazbaBeanKey vazbaBeanKey = vazbaTypBl.getBeanKey(beanKey);

        WSFormInfo formInfo = vazbaBeanKey.getFormInfo();
        return EvidenceTypeMapping.getEvidenceTypeForVoBL(masterBl.getVoBL(formInfo.getId()));
    }

    @Override
    public Collection<ActionDescriptor> getCustomButtons(RequestArgs requestArgs, Object instance, URI originalUri, String companyUrl) throws WSBusinessException {
        WSValueObjectBL masterBl = getVoBL(requestArgs.getRequestContext());
        UctoProject uctoProject = (UctoProject) masterBl.getProject();
        // Button attributes come from the company's custom-button provider for this evidence type
        // and project.
        CustomButtonProvider customButtonProvider = getCompanyContext().getCustomButtonProvider();
        @SuppressWarnings({ "unchecked" })
		List<Map<String, Object>> actionAttrs = ((CustomButtonProviderImpl) customButtonProvider)
		        .getAvailableActionsAttrForEvidence(uctoProject, evidenceType, null);
        CustomButtonBLImpl customButtonBL = (CustomButtonBLImpl) masterBl.getVoBL(30032);
		List<ActionDescriptor> actionDescriptors = new ArrayList<ActionDescriptor>();
        for (Map<String, Object> actionAttr : actionAttrs) {
        	// getAvailableActionsAttrForEvidence delivers attributes `Name`, `url`, `location`
        	String title = (String) actionAttr.get("Name");
        	String linkTemplate = (String) actionAttr.get("url");
        	String location = (String) actionAttr.get("location");
        	// The action id is built from the title with non-ASCII characters replaced and
        	// whitespace turned into underscores: "Send mail" gives "cstBtn-Send_mail".
        	final String actionId = "cstBtn-" + WSFormatUtil.replaceWhiteCharsWithChar(
                    WSFormatUtil.replaceNonAsciiChars(title), '_');
        	// Buttons placed on the list need no instance; every other location requires one.
        	ActionMakesSense makesSense = "list".equals(location) ? ActionMakesSense.ONLY_WITHOUT_INSTANCE : ActionMakesSense.ONLY_WITH_INSTANCE;
        	String url = "";
        	try {
        		// Toolbar listings get the raw link template; elsewhere the template is resolved
        		// against the company URL, evidence path and instance.
        		if (originalUri.getPath().endsWith("/toolbars")) {
        			url = linkTemplate;
        		} else {
        			url = customButtonBL.resolveLink(linkTemplate, companyUrl, evidenceType.getPath(), (WSValueObject) instance);
        		}
        	} catch (WSBusinessException e) {
        		// A link that cannot be resolved becomes a JavaScript alert showing the error;
        		// unexpected errors are also logged.
        		url = jsAlertLink(e.getMessage());
        	} catch (Exception e) {
        		LOG.error(e.getMessage(), e);
        		url = jsAlertLink(e.getMessage());
        	}
        	// Custom buttons always carry their own absolute URL.
        	actionDescriptors.add(new ActionDescriptor(actionId, title, makesSense, true, ActionDescriptorIsService.NO)
        				.withOwnUrl(url).withAbsoluteURL(true));
        }
        return actionDescriptors;
    }
    
    protected String jsAlertLink(final String message) {
    	// The message is escaped for a JavaScript string literal, so a message "It's" yields
    	// "javascript:alert('It\'s')".
    	return "javascript:alert('" + StringEscapeUtils.escapeEcmaScript(message) + "')";
    }
	
}
