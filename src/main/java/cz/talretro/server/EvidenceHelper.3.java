package cz.talretro.server;

import com.sun.jersey.api.NotFoundException;
import cz.talretro.WSProject;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.CustomDetail;
import cz.talretro.api.DataType;
import cz.talretro.api.DetailParameters;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FormatParameters;
import cz.talretro.api.ImportResult;
import cz.talretro.api.JavaScriptContentWrapper;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.XmlContentWrapper;
import cz.talretro.api.XmlParameters;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.exportimport.RelationHandler;
import cz.talretro.exportimport.XmlImporter;
import cz.talretro.io.ByteArrayIfExceedFileOutputStream;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.EvidenceResourceAccessor;
import cz.talretro.net.server.services.authn.AuthnHelper;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSBusinessRTException;
import cz.talretro.service.WSUserErrorException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.dok.impl.PolDoklBLImpl;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.importer.BatchImportHelper;
import cz.talretro.service.importer.ImporterFactory;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.IncludePathMatcherImpl;
import cz.talretro.stapler.export.JSONDataWriter;
import cz.talretro.stapler.export.XMLDataWriter;
import cz.talretro.stapler.export.XMLStreamReaderWrapperImpl;
import cz.talretro.stapler.export.XmlExportUrlResolver;
import cz.talretro.util.WSStreamUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSToXml;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.dok.PolDokl;
import cz.talretro.vo.w.Xslt;
import cz.talretro.xml.XSLTool;
import cz.talretro.xml.XsltExtensionDeniedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves a single evidence over the REST layer: resolves record ids, loads or creates one value
 * object, renders it in the requested data type and runs XML imports, with optional XSLT applied
 * to input and output.
 */
public class EvidenceHelper extends BaseAbstractEvidenceHelper implements Evidence {
    private static final Logger LOG = LoggerFactory.getLogger(EvidenceHelper.class);

    protected final EvidenceType evidenceType;
    protected final String evidenceName;

    /** Provadi import XML dat. */
    protected ImportResultWrapper importXml(RequestArgs requestArgs, final WSValueObjectBL logika, DataType resultDataType,
        boolean dryRun, boolean failOnWarning, WSValueObject vo,
        final InputStream is, XmlParameters xmlParameters) throws WSBusinessException {
        LOG.debug("importXml(requestArgs={}, logika={}, resultDataType={}, dryRun={}, failOnWarning={}, vo={}, is, xmlParameters={})", requestArgs, logika, resultDataType, dryRun, failOnWarning, vo, xmlParameters);
        // The importer created here is owned by this method and disposed in the finally block even
        // when the import throws; callers that pass their own importer to the other overload keep
        // responsibility for disposing it.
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
        final WSValueObjectBL logikaImporteru = xmlImporter.getVoBL();
        // Importer flags are set before the batch helper is built so every record in the batch is
        // imported with the same dry run, label, GUI and argument settings.
        xmlImporter.setDryRunImport(dryRun);
        xmlImporter.setStitkyAsIds(xmlParameters.getStitkyAsIds());
        xmlImporter.setImportAsGui(xmlParameters.getAsGui());
        xmlImporter.setXmlArgs(xmlParameters.getXmlArgs());

        XmlExportUrlResolver urlResolver = new DefaultXmlUrlResolver(logikaImporteru.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix());
        try {
            final BatchImportHelper batchImport = new BatchImportHelper(xmlImporter, failOnWarning, urlResolver, xmlParameters.isCodeInResponse());
            // The watcher is given the caller's logic, not the importer's, so changes made during
            // the batch are reported against the project of the evidence that received the
            // request.
            batchImport.setWatcher(new KeepUctoProjectInSync(logika));
            batchImport.go(vo, is);

            // Outcome fields are read only after go returns; the rendered text and the wrapper
            // both reflect the whole batch, not the first record.
            boolean success = batchImport.isWasSuccess();
            boolean internalError = batchImport.isWasInternalError();
            final Integer firstId = batchImport.getFirstId();

            final List<ImportResult> results = batchImport.getResults();
            // Tabular types share the XML branch, so an import requested as csv, xls, xlsx or dbf
            // still answers with an XML result body.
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
                    // The writer must be closed before the buffer is read, otherwise the tail of
                    // the document may still be held by the stream writer.
                    writer.close();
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
                    // The object result carries no internal error flag and no serialized body;
                    // callers get the raw results list.
                    return new ImportResultWrapper(firstId, success, results, JerseyConfig.TYPE_JOBJ_TYPE);
                default:
                    throw new UnsupportedOperationException("Don't know how to serialize " + resultDataType);
            }
        } catch (final XMLStreamException | IOException e) {
            // Stream and I/O failures while rendering the result are reported as a business
            // exception, so callers handle one exception type.
            throw new WSBusinessException(e);
        }
    }

    /** Vrati InputStream, kdyz biznisove pozadavky jsou, aby s nim bylo prolozeno XSLT. */
    public InputStream handleXSLT(final boolean isInput, ParametersHolder parameters, final InputStream xml, WSValueObjectBL voBL) throws IOException, WSBusinessException {
        LOG.debug("handleXSLT(isInput={}, parameters={}, xml, voBL={})", isInput, parameters, voBL);
        // With no format parameter the input stream is returned unchanged and stays open; with a
        // format the original stream is always closed and a new one returned.
        final XmlParameters xmlParameters = parameters.getParameter(XmlParameters.class);
        Map<String, String> args = xmlParameters.getXmlArgs();
        if (args == null) {
            args = Collections.emptyMap();
        }
        String format = xmlParameters.getFormat();
        if (format != null) {
            Xslt transformace = null;
            try {
                 // A stored user transformation whose identifier matches the format takes
                 // precedence over the built-in one of the same name; a lookup failure is treated
                 // as absent, not as an error.
                 transformace = (Xslt) new FindObjectLikeImport(voBL.getVoBL(30058)).forString(format);
            } catch (WSBusinessException ex) {
                // uzivatelska transformace nenalezena, pouzije se vestavena
            }
            final InputStream result;
            if (transformace != null) {
                try {
                    result = XSLTool.convertWithUserXslt(xml, isInput, transformace.getTransformace(), evidenceType, args);
                } catch (XsltExtensionDeniedException ex) {
                    // A denied XSLT extension becomes a user error with a localized message; the
                    // original exception is kept as suppressed for the log.
                    throw odmitnuteXslt(ex, voBL);
                }
            } else {
                // Only built-in transformations go through format normalization and namespace
                // checking; user transformations receive the input as is.
                format = specifyFormat(xml, format, voBL);
                result = XSLTool.convert(xml, isInput, format, evidenceType, args);
            }
            xml.close();
            return result;
        } else {
            return xml;
        }
    }

    /**
     * Builds the user-facing error from the key, fallback text and parameters carried by the
     * denial.
     */
    private WSUserErrorException odmitnuteXslt(XsltExtensionDeniedException odmitnuti, WSValueObjectBL voBL) {
        WSUserErrorException chyba = new WSUserErrorException(voBL.getMessage(odmitnuti.getKlic(), odmitnuti.getFallback(), odmitnuti.getParametry()));
        chyba.addSuppressed(odmitnuti);
        return chyba;
    }

    /**
     * Maps the camt_053_06 alias to camt_053 and, for camt_053, rejects input whose root namespace
     * is not declared in the bundled input transformation. Other formats pass through unchanged.
     */
    private String specifyFormat(InputStream xml, String format, WSValueObjectBL voBL) throws WSBusinessException, IOException {
        if ("camt_053_06".equals(format)) {
            format = "camt_053";
        }
        if ("camt_053".equals(format)) {
            final Set<String> versions;
            String name = "/xslt/camt_053/banka-in.xslt";
            // The supported namespaces are taken from the xmlns declarations of the bundled
            // stylesheet, so supporting a new version only needs a new declaration there.
            try (InputStream transform = XSLTool.class.getResourceAsStream(name) ) {
                Objects.requireNonNull(transform, "Chybi transformace: " + name);
                String s = new String(WSStreamUtil.readWholeStream(transform), StandardCharsets.UTF_8);
                versions = extractNamespaces(s);
            }
            // The check runs only for byte array streams because they can be reset to the start
            // after reading; other stream types skip validation rather than lose data.
            if (xml instanceof ByteArrayInputStream) {
                // overi, ze namespace vstupu transformace podporuje; stream se pak vrati na zacatek
                try (XMLStreamReaderWrapperImpl reader = new XMLStreamReaderWrapperImpl(xml)) {
                    reader.findTagStart();
                    String namespace = reader.getNamespaceURI();
                    if (!versions.contains(namespace)) {
                        String msg = voBL.getMessage("bankaVypisyFormatNepodporovan", "Nepodporovaný formát '%p'.", new Object[]{namespace});
                        throw new WSBusinessException(msg);
                    }
                } finally {
                    // Reset happens in finally so the transformation reads from the beginning even
                    // after the reader has consumed the root element.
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
        // Returns the URI of every prefix declaration of the form camtN; duplicates collapse in
        // the set, and text without such declarations gives an empty set.
        Set<String> namespaces = new HashSet<>();

        // kontrola na: xmlns:camt05<XXX>="urn:iso:std:iso:20022:tech:xsd:camt.053.001.<XX>"
        Pattern pattern = Pattern.compile("xmlns:(camt\\d+)=\"([^\"]+)\"");
        Matcher matcher = pattern.matcher(xml);

        while (matcher.find()) {
            String namespaceURI = matcher.group(2);

            namespaces.add(namespaceURI);
        }

        return namespaces;
    }

    /**
     * Subclasses return false for evidences without record identifiers or filters; a non-empty
     * path parameter then fails.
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
     * Resolves the path segment to a record. A plain id is returned as the string from the pattern
     * without a lookup; an external id or id list is resolved to the internal id. A segment
     * matching neither pattern gives null, and a known form that resolves to nothing gives 404.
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
        m = EvidenceResource.EXT_ID_OR_MORE_IDS.matcher(param);
        if (!m.matches()) {
            return null;
        }
        LOG.debug("Handling ext ID: '{}'", param);
        Evidence ev = this.companyContext.getEvidence(this.evidenceType, evidenceName);
        Integer iid = ev.getIdForExtId(requestArgs, param);
        // Minus one is treated like null, as the lookup result meaning no record.
        if (iid != null && iid != -1) {
            // Only GET without noRedirect is answered with a permanent redirect to the canonical
            // numeric URL; other methods continue with the resolved id so the write is not
            // redirected.
            if ("GET".equals(request.getMethod()) && !noRedirect) {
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
        return getItemInternal(requestArgs, null, false, dataType, parameters);
    }

    @Override
    public Object getItem(RequestArgs requestArgs, final Long id, DataType dataType, ParametersHolder parameters) throws WSBusinessException {
        return getItemInternal(requestArgs, id, false, dataType, parameters);
    }

    @Override
    public Object copyItem(RequestArgs requestArgs, final Long id, DataType dataType, ParametersHolder parameters) throws WSBusinessException {
        return getItemInternal(requestArgs, id, true, dataType, parameters);
    }

    /**
     * A null id yields a new record with defaults; copy makes a clone of the stored record instead
     * of returning it.
     */
    private Object getItemInternal(RequestArgs requestArgs, final Long id, boolean copy, final DataType dataType, ParametersHolder parameters) throws WSBusinessException {
        LOG.debug("getItemInternal(requestArgs={}, id={}, copy={}, dataType={}, parameters={})", requestArgs, id, copy, dataType, parameters);
        final WSValueObjectBL<WSValueObject> voBL = getVoBL(requestArgs.getRequestContext());
        final boolean isReportRendering = isReportRendering(dataType, parameters);
        final WSProject project = voBL.getProject();
        // Report rendering mode is switched on before the DAO is obtained and is always switched
        // off in finally, so the project flag does not leak into later requests sharing it.
        if (isReportRendering) {
            project.setReportRendering(true);
            voBL.getDao();
        }
        try {
            final WSValueObject vo = getValueObject(voBL, id, copy, parameters.getParameter(XmlParameters.class));
            if (vo == null) {
                throw new WSObjectNotFoundException(id, voBL.getVoClassName());
            }
            // For API v2, a new document that already has a code gets its document number handed
            // back through the document logic before rendering.
            if (ApiHelper.isV2() && !vo.isPersistent() && vo instanceof Doklad && ((Doklad) vo).getKod() != null) {
                ((DokladBLImpl) (Object) voBL).putBackCisloDokladu((Doklad) vo);
            }
            try {
                return convertValueObject(requestArgs, voBL, vo, dataType, parameters);
            } catch (IOException | XMLStreamException ex) {
                // Conversion I/O errors are rethrown unchecked, keeping the original as cause.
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
        // Peppol output is handled before any other parameter is read; a peppol format on another
        // data type only verifies the licence and then renders normally.
        if (dataType == DataType.peppol) {
            return PeppolHelper.exportDokladu(voBL, vo, evidenceType, evidenceName, getJazykSouboru(requestArgs.getRequestContext(), parameters));
        }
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
        // The single record is wrapped in a list so the list-oriented generators can be reused for
        // the detail view.
        List<WSValueObject> data = Collections.singletonList(vo);
        switch (dataType) {
            case json: {
                final StringWriter sw = new StringWriter();
                DataWriter writer = new JSONDataWriter(sw, new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()), new IncludePathMatcherImpl(xmlParameters.getIncludes()));
                RelationHandler relationHandler = new RelationHandlerImpl(this, requestArgs, relations, addonInfo);
                generateXml(writer, voBL, data.iterator(), info, customFieldsSelection, addonInfo, mode, null, xmlParameters, true, relationHandler, dataType);
                writer.close();
                // The JSON text is turned back into bytes so the same XSLT step as for XML can
                // post-process it.
                return new JavaScriptContentWrapper(handleXSLT(false, parameters, new ByteArrayInputStream(sw.toString().getBytes(StandardCharsets.UTF_8)), voBL));
            }
            case object:
                return vo;
            case xls:
            case xlsx:
                // Spreadsheet output with a report name uses the report generator; without one it
                // continues into the dbf and xml case on purpose.
                if (hasReportName(parameters)) {
                    return generateXlsForSingleVo(voBL, vo, requestArgs, parameters, dataType);
                }
                // bez nazvu sestavy pokracuje stejne jako xml
            case dbf:
            case xml: {
                // The output buffer can spill to a file when large, and its data is passed
                // straight to XSLT without building a string.
                final ByteArrayIfExceedFileOutputStream out = new ByteArrayIfExceedFileOutputStream();
                final XMLStreamWriter file = WSToXml.createXMLStreamWriter(out);
                DataWriter writer = new XMLDataWriter(file, new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()), new IncludePathMatcherImpl(xmlParameters.getIncludes()));
                RelationHandler relationHandler = new RelationHandlerImpl(this, requestArgs, relations, addonInfo);
                generateXml(writer, voBL, data.iterator(), info, customFieldsSelection, addonInfo, mode, null, xmlParameters, true, relationHandler, dataType);
                writer.close();
                InputStream vystup = handleXSLT(false, parameters, out.getData(), voBL);
                // For peppol format, rejection messages in the transformed output are translated
                // for this evidence type.
                if ("peppol".equals(xmlParameters.getFormat())) {
                    vystup = PeppolHelper.prelozOdmitnuti(vystup, evidenceType);
                }
                return new XmlContentWrapper(vystup);
            }
            case isdoc:
            case isdocx:
                final boolean isdocx = dataType == DataType.isdocx;
                return generateIsdoc(voBL, data.iterator(), requestArgs.getRequestContext(), parameters, isdocx);
            case pdf:
                return generatePdfForSingleVo(voBL, vo, requestArgs, parameters, dataType);

            case csv: {
                return generateCsv(requestArgs, dataType, voBL, xmlParameters, formatParameters, relations, addonInfo, data.iterator(), detailParameters, mode, true);
            }
            case edi:
                return generateEDI(voBL, data.iterator());
            case rss:
                return new XmlContentWrapper(
                    generateRSS(voBL, data.iterator(), new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), ""),
                        new Locale(requestArgs.getRequestContext().getUserContext().getLangCode()))
                );
            case icalendar:
                return generateICalendar(new Locale(requestArgs.getRequestContext().getUserContext().getLangCode()), voBL, data.iterator());
            case vcard:
                return generateVCardFromSingleObject(voBL, vo);
            default:
                throw new UnsupportedOperationException("Not implemented yet. Do you want implement it?");
        }
    }

    /**
     * Returns null for ids of zero or below and for a missing record when no copy is requested;
     * the caller turns null into not found.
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
            // The read privilege is checked before the copy permission, so copying requires being
            // allowed to read the source.
            if(!voBL.getProject().hasReadPrivilege(formId, vo)) {
                throw new WSAccessDeniedException();
            }
            if (copy) {
                if (copyProhibited()) {
                    throw new WSAccessDeniedException();
                }
                // A missing record is not cloned; null is returned and reported as not found by
                // the caller.
                if (vo != null) {
                    vo = cloneVo(voBL, vo);
                }
            }
        }
        return vo;
    }

    /**
     * Document items are cloned only when their logic reports no objection; a non-empty message
     * aborts the copy with that message.
     */
    protected WSValueObject cloneVo(WSValueObjectBL voBl, WSValueObject original) throws WSBusinessException {
        if (original instanceof PolDokl) {
            PolDokl polDokl = (PolDokl) original;
            String msg = ((PolDoklBLImpl) voBl).canCopyPol(polDokl);
            if (WSStringUtils.isNotEmpty(msg)) {
                throw new WSBusinessException(msg);
            }
        }
        // These two form ids never allow cloning and fail with an unsupported operation even after
        // the item check passed.
        if (58102 == formId || 58113 == formId) {
            throw new UnsupportedOperationException("Nepodporovana operace 'cloneVo' pro formId = " + formId);
        }
        return voBl.cloneVo(original);
    }
}
