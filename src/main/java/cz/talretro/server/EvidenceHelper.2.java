package cz.talretro.server;
import cz.talretro.api.DataType;
import cz.talretro.api.DetailParameters;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FileResult;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.api.ImportResultParameters;
import cz.talretro.api.ImportStats;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.ReportParameters;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.XmlParameters;
import cz.talretro.api.actions.Action;
import cz.talretro.dao.WSDaoLocalizedException;
import cz.talretro.exportimport.RelationHandler;
import cz.talretro.exportimport.XmlImporter;
import cz.talretro.net.server.action.ActionTool;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSCiselnikBL;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.service.dok.impl.DokladBLImpl;
import cz.talretro.service.dok.impl.IsDocApiHelper;
import cz.talretro.service.dok.impl.IsDocHelper;
import cz.talretro.service.edi.EDIException;
import cz.talretro.service.edi.EDIImporter;
import cz.talretro.service.impl.WSReportAdapterImpl;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.importer.ImporterFactory;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.service.ucto.impl.TypUcOpBLImpl;
import cz.talretro.service.w.impl.CertificateHelper;
import cz.talretro.service.w.impl.ParamConstants;
import cz.talretro.service.w.impl.ParamProvider;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.stapler.export.IncludePathMatcherImpl;
import cz.talretro.stapler.export.JSONDataWriter;
import cz.talretro.stapler.export.XMLDataWriter;
import cz.talretro.stapler.export.XmlExportUrlResolver;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSToXml;
import cz.talretro.util.WSUtils;
import cz.talretro.util.WSXMLUncorrectException;
import cz.talretro.vo.ConvertBLToViewBLInDryRun;
import cz.talretro.vo.Modul;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.TypDokl;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.ucto.TypUcOp;
import cz.talretro.vo.w.Priloha;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side implementation of Evidence.
 */
public class EvidenceHelper extends BaseAbstractEvidenceHelper implements Evidence {

    private static final Logger LOG = LoggerFactory.getLogger(EvidenceHelper.class);

    /**
     * Evidence type.
     */
    protected final EvidenceType evidenceType;

    protected String getReportTitle(WSValueObjectBL voBl, WSValueObject vo,
                                    RequestContext requestContext) throws WSBusinessException {
        LOG.debug("getReportTitle(voBl={}, vo={}, requestContext={})", voBl, vo, requestContext);
        List<WSValueObject> list = Collections.singletonList(vo);
        // Falls back to "dokument" when the report BL cannot be created; the exception is
        // swallowed.
        String title = "dokument";
        WSReportImpl reportBl;
        try {
            reportBl = createReportBl(list, voBl, requestContext);
        } catch (WSBusinessException ex) {
            return title;
        }

        WSReportDescriptor reportDescriptor = createReportDescriptor(list, reportBl, voBl,
                new ReportParameters());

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

    protected FileResult generateIsdoc(WSValueObjectBL voBL, Iterator<? extends WSValueObject> data,
                                       RequestContext requestContext, ParametersHolder parameters, boolean isdocx) throws WSBusinessException {
        LOG.debug("generateIsdoc(voBL={}, data, requestContext={}, parameters={}, isdocx={})",
                voBL, requestContext, parameters, isdocx);
        // Only the first value object is exported; an empty iterator or an object that is not an
        // invoice with invoice BL gives null.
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

    private static String getJazykSouboru(RequestContext requestContext, ParametersHolder parameters) {
        String reportLang = parameters.getParameter(ReportParameters.class).getReportLang();
        // The report language parameter wins; otherwise the user's language code is used.
        return reportLang != null ? reportLang : requestContext.getUserContext().getLangCode();
    }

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
        this.createResultWriter(logika, success, results, writer, dryRun, xmlParameters, stats, requestArgs)
                .convertToResult(success, results, writer, dryRun, stats,
                        xmlParameters != null && xmlParameters.isOnlyIssues());
    }

    private ImportResultWriter createResultWriter(WSValueObjectBL logika, boolean success,
                                                  List<ImportResult> results, DataWriter writer,
                                                  boolean dryRun, XmlParameters xmlParameters,
                                                  ImportStats stats, RequestArgs requestArgs) throws WSBusinessException {
        return new ImportResultWriter() {
            public void generateXml(DataWriter writer, int formId, Object valueobject,
                                    String outputParameters, List<Action> actions) throws WSBusinessException {
                WSValueObjectBL voBL = logika.getVoBL(formId);

                List<WSValueObject> attachments = null;

                // In a dry run the attachments are collected without their binary data so the
                // preview lists them without sending file content.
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

                    int formViewId = EvidenceTypeMapping.getViewFormIdForEvidenceType(evidenceType);
                    // A view form id of 0 or less means the evidence has no view form; conversion
                    // happens only when one exists and the BL is annotated for it.
                    if (formViewId > 0 &&
                            voBL.getClass().isAnnotationPresent(ConvertBLToViewBLInDryRun.class)) {
                        // The value object is converted with the original BL before voBL is
                        // switched to the view BL, so these two lines must stay in this order.
                        valueobject = voBL.convertToViewVo((WSValueObject) valueobject);
                        voBL = voBL.getVoBL(formViewId);
                    }
                } else {
                    // pri uspesnem importu z GUI se docasna ID nevypisuji
                    xmlParameters.setNoTmpIds(success && xmlParameters.getAsGui());
                }

                ImportResultParameters params = parseResultParameters(outputParameters);

                DetailParameters dp = params.getDetailParameters();
                String dryRunContentPath = "talretro/result/content/";

                writer.updateIncludePathMatcher(params.getIncludes(), "talretro/",
                        dryRunContentPath);
                //relations se kontroluji v getRelationHandler()
                RelationHandler relationHandler = getRelationHandler(voBL, dp, requestArgs);

                //only one value
                Iterator<WSValueObject> data = Collections.<WSValueObject>singleton((WSValueObject) valueobject).iterator();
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
        // Null or empty parameters give the shared EMPTY instance without parsing.
        if (StringUtils.isEmpty(outputParameters)) {
            return ImportResultParameters.EMPTY;
        }
        Map<String, String> params = new HashMap<>();
        for (NameValuePair param : URLEncodedUtils.parse(outputParameters, StandardCharsets.UTF_8)) {
            // A repeated parameter name keeps only its last value.
            params.put(param.getName(), param.getValue());
        }

        String detail = params.get("detail");
        String relations = params.get("relations");
        DetailParameters detailParams = ActionTool.createDetailParameters(detail, relations,
                false, false, null);

        Collection<String> includes = ActionTool.updateIncludes(params.get("includes"));
        return new ImportResultParameters(detailParams, includes);
    }

    protected RelationHandler getRelationHandler(WSValueObjectBL voBL, DetailParameters dp, RequestArgs requestArgs) {
        // Without relations no handler is needed and null is returned; with relations the BL must
        // be mapped to an evidence, else an IllegalStateException is thrown.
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

            final boolean json = ImportResultWriter.isJson(resultType);
            final StringWriter sw = new StringWriter();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();

            final DataWriter writer = json ?
                    new JSONDataWriter(sw, urlResolver, new IncludePathMatcherImpl(null)) :
                    new XMLDataWriter(WSToXml.createXMLStreamWriter(out),
                            urlResolver, new IncludePathMatcherImpl(null));

            // Passes null XmlParameters, so convertToResult reads onlyIssues as false and writes
            // the full result.
            convertToResult(logika, success, results, writer, false, null, stats, requestArgs);

            // The writer is closed before its buffer is read so that all buffered output reaches
            // sw or out.
            writer.close();

            // Without a value object the wrapper gets id -1.
            int id = vo != null ? vo.getId() : -1;

            return new ImportResultWrapper(id, false,
                    success, json ? sw.toString() : out.toString(StandardCharsets.UTF_8.name()),
                    json ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
        } catch (Exception e) {
            throw new WSBusinessException(e);
        }
    }

    @Override
    public Integer getIdForExtId(RequestArgs requestArgs, String extId)
            throws WSBusinessException {
        // A null external id returns null without resolving the BL.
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

    private WSValueObject findPlatnyPrednostne(WSValueObjectBL logika, String extId) throws WSBusinessException {
        // nejprve hledame s filtrem platnosti, tedy jen mezi platnymi objekty
        WSValueObject o = new FindObjectLikeImport(logika)
                .forString(extId);

        if (o == null && logika instanceof WSCiselnikBL) {
            // nenalezeno: hledame i mezi neplatnymi s docasne vypnutym filtrem
            WSCiselnikBL cisBL = (WSCiselnikBL) logika;
            // Runs the second lookup only when the filter was on; with the filter already off, the
            // first search already covered inactive records, so repeating it would find nothing
            // new.
            if (cisBL.isFiltrPlatnostiEnabled()) {
                try {
                    // The validity filter is switched off only for this second lookup; the finally
                    // block always switches it back on, even when the search throws, so the shared
                    // BL does not stay unfiltered for later callers.
                    cisBL.setFiltrPlatnostiEnabled(false);
                    o = new FindObjectLikeImport(logika)
                            .forceGivenBL()
                            .forString(extId);
                } finally {
                    // Restores true rather than a saved value, which is correct only because this
                    // branch is entered only when the filter was enabled.
                    cisBL.setFiltrPlatnostiEnabled(true);
                }
            }
        }

        return o;
    }

    protected TypDokl getTypDoklForEDI(DokladBLImpl dokladBL)
            throws WSDaoLocalizedException {
        final Nastaveni nastaveni = ((UctoProject) dokladBL.getProject()).getNastaveni(WSCalendarUtil.getActualCalendar());

        TypDokl typDokl;
        final Modul modul = dokladBL.getModul();
        if (modul.isFap()) {
            // Each module uses its EDI document type when set, else falls back to its general
            // commercial type; modules other than FAP, OBP and SKL are rejected.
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

    protected ImportResultWrapper importEDI(RequestArgs requestArgs, WSValueObjectBL logika, DataType resultDataType,
                                            boolean dryRun, boolean failOnWarning, WSValueObject vo, InputStream is,
                                            XmlParameters xmlParameters) throws WSBusinessException, EDIException,
            IOException {
        LOG.debug("importEDI(requestArgs={}, logika={}, resultDataType={}, dryRun={}, failOnWarning={}, vo={}, is, xmlParameters={})",
                requestArgs, logika, resultDataType, dryRun, failOnWarning, vo, xmlParameters);
        final XmlImporter<WSValueObject> xmlImporter = ImporterFactory
                .createXmlImporter((WSValueObjectBLImpl) logika);
        // The EDI data is converted to XML and imported as XML, so the result type is forced to
        // xml whatever was requested.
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
            resultDataType = DataType.xml;
            return importXml(requestArgs, logika, xmlImporter, resultDataType, dryRun, failOnWarning, vo, xml,
                    xmlParameters);
        } finally {
            // The converted XML stream is closed and the importer disposed even when the
            // conversion or import fails.
            if (xml != null) {
                xml.close();
            }
            xmlImporter.dispose();
        }
    }

    private boolean isImportAsFavEnabled(DoklFakBLImpl bl) {
        ParamProvider pp = bl.getUctoProject().getParamProvider();

        return pp.getBooleanValue(ParamConstants.Parameter.IMPORT_ISDOC_AS_FAV);
    }

    WSValueObject readObjectByParameter(DoklFakBLImpl doklFakBL, String paramName, UriInfo uriInfo)
            throws WSBusinessException {
        if (uriInfo == null) {
            return null;
        }

        final String identifier = uriInfo.getQueryParameters().getFirst(paramName);

        // An empty query value is treated like an absent one, so the caller sees null in both
        // cases.
        if (identifier == null || "".equals(identifier)) {
            return null;
        }

        final String typPohybu;
        // Chooses the movement direction used to find the typUcOp form: modules that support
        // issuing use the issue direction, all others the receipt direction.
        if (doklFakBL.getModul().isVydejSupported()) {
            // modul podporujici vydej pouziva typ pohybu vydej
            typPohybu = "typPohybu.vydej";
        } else {
            typPohybu = "typPohybu.prijem";
        }

        // Only the name "typDokl" selects the document type BL; any other parameter name is looked
        // up as an accounting operation type.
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
        if (uriInfo != null) {
            // A missing query value is echoed back as an empty string, not null.
            userInput = WSUtils.<String>defaultIfNull(uriInfo.getQueryParameters().getFirst(item), "");
        } else {
            userInput = "";
        }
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
            String xmlOrJson = ImportResultWriter.createJsonOrXmlResult(false, results, ImportStats.singleFailed(), resultType);
            return new ImportResultWrapper(-1, false, false,
                    xmlOrJson, resultType);
        } catch (IOException | XMLStreamException e) {
            throw new WSBusinessException(e);
        }
    }

    protected ImportResultWrapper importIsdoc(WSValueObjectBL logika, final InputStream is, final UriInfo uriInfo,
                                              final DataType dataType, MediaType resultType) throws WSBusinessException {
        // FAKTURA_OUT imports issued invoices; that mode is gated by a project parameter and
        // otherwise fails with PaymentRequiredException.
        boolean importFavEvidence = getEvidenceType() == EvidenceType.FAKTURA_OUT;

        if (!EnumSet.of(EvidenceType.FAKTURA_OUT, EvidenceType.FAKTURA_IN).contains(getEvidenceType())) {
            throw new UnsupportedOperationException(
                    String.format("Import ISDOC funguje pouze v evidencich %s a %s",
                            EvidenceType.FAKTURA_IN, EvidenceType.FAKTURA_OUT));
        }

        String ucetniObdobiKod = uriInfo.getQueryParameters().getFirst("ucetniObdobi");

        DoklFakBLImpl doklFakBL = (DoklFakBLImpl) logika;

        // The import runs against the BL of the accounting period given by ucetniObdobi, so the
        // lambda must use the BL it receives, not the outer doklFakBL.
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
        if (importFavEvidence && !isImportAsFavEnabled(doklFakBL)) {
            throw new PaymentRequiredException();
        }

        TypDokl typDokl = null;
        TypUcOp typUcOp = null;

        String odpocetZalohString = uriInfo.getQueryParameters().getFirst("odpocetZaloh");
        // A missing or unparsable odpocetZaloh gives null, and isNotFalse(null) is true, so
        // advances are deducted unless the value is explicitly false ("false", "no", "off" and
        // similar).
        boolean odpocitatZalohy = BooleanUtils.isNotFalse(BooleanUtils.toBooleanObject(odpocetZalohString)); // nezadano, neplatna hodnota nebo true

        String checkDuplicateString = uriInfo.getQueryParameters().getFirst("checkDuplicate");
        // Unlike odpocetZaloh, the duplicate check defaults to off: it is on only for a
        // present-but-empty value (e.g. "?checkDuplicate") or an explicit true; an absent
        // parameter (null) or an invalid value turns it off.
        boolean checkDuplicate = "".equals(checkDuplicateString) || BooleanUtils.isTrue(BooleanUtils.toBooleanObject(checkDuplicateString));

        try {
            typDokl = (TypDokl) readObjectByParameter(doklFakBL, "typDokl", uriInfo);
            typUcOp = (TypUcOp) readObjectByParameter(doklFakBL, "typUcOp", uriInfo);
        } catch (WSBusinessException exc) {
            // The lookup failure is reported under an empty parameter name, since it cannot tell
            // which of the two lookups threw.
            return failAndAddParamError("", exc.getMessage(), uriInfo, resultType);
        }
        // Both parameters are optional to read, but a typUcOp that was supplied and not found is
        // an error, while an absent typUcOp stays null and is allowed.
        if (typUcOp == null && uriInfo.getQueryParameters().get("typUcOp") != null) {
            return failAndAddParamError("typUcOp", "Neplatna hodnota nepovinneho " +
                    "parametru %s.", uriInfo, resultType);
        }

        if (typDokl == null) {
            return failAndAddParamError("typDokl", "Neplatna nebo chybejici hodnota povinneho " +
                    "parametru %s.", uriInfo, resultType);
        }

        IsDocApiHelper helper = new IsDocApiHelper(doklFakBL, importFavEvidence);

        String error = helper.validateTypDokl(typDokl);

        if (error != null) {
            return failAndAddParamError("typDokl", error, uriInfo, resultType);
        }

        List<ImportResult> results = new ArrayList<>();

        final IsDocApiHelper.IsdocImportResult isdocResult;

        try {
            String fileName = uriInfo.getQueryParameters().getFirst("fileName");

            helper.readIsDoc(is, dataType, fileName);
            // The requested document type must match the type code read from the ISDOC file, so
            // readIsDoc has to run before this comparison.
            if (!helper.getTypDokladuK().equals(typDokl.getTypDoklK())) {
                return failAndAddParamError("typDokl", "Zadana hodnota %s se neshoduje s typem v ISDOC souboru.",
                        uriInfo, resultType);
            }

            isdocResult = helper.importIsdoc(typDokl, typUcOp, odpocitatZalohy, checkDuplicate);
            if (isdocResult.isSuccess()) {
                ImportResult importResult = isdocResult.getImportResult();
                // The reference is built only on success, from the request path and the new record
                // id, e.g. path "c/firma/faktura-prijata" and id 42 give
                // "/c/firma/faktura-prijata/42".
                importResult.setRef("/" + uriInfo.getPath() + "/" + importResult.getId());
            }

            results.add(isdocResult.getImportResult());
        } catch (WSXMLUncorrectException | IOException e) {
            throw new WSBusinessException(e);
        }

        boolean success = isdocResult.isSuccess();
        ImportStats stats;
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

}
