package cz.talretro.server;

import com.sun.jersey.api.NotFoundException;
import cz.talretro.WSProject;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.DataType;
import cz.talretro.api.DetailParameters;
import cz.talretro.api.DocumentReport;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FileResult;
import cz.talretro.api.FormatParameters;
import cz.talretro.api.JavaScriptContentWrapper;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ListParameters.InfoMode;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.ReportParameters;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.XmlContentWrapper;
import cz.talretro.api.XmlParameters;
import cz.talretro.config.WSBundle;
import cz.talretro.config.WSValSetting;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.WSNamedFilter;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSFilters.WSFilter;
import cz.talretro.exportimport.PagingIterator;
import cz.talretro.exportimport.RelationHandler;
import cz.talretro.exportimport.XLSExporter;
import cz.talretro.exportimport.XmlExporter;
import cz.talretro.io.ByteArrayIfExceedFileOutputStream;
import cz.talretro.service.UctoBundleAccessorImpl;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSBusinessRTException;
import cz.talretro.service.WSBusinessTxTask;
import cz.talretro.service.WSCiselnikBL;
import cz.talretro.service.WSFilterGroups;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.exporter.ExporterFactory;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.impl.WSViewBLImpl;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.IncludePathMatcherImpl;
import cz.talretro.stapler.export.JSONDataWriter;
import cz.talretro.stapler.export.XMLDataWriter;
import cz.talretro.util.WSFilterLocalizator;
import cz.talretro.util.WSToXml;
import cz.talretro.util.WSValidationUtil;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.w.Filtr;
import cz.talretro.wql.Wql;
import cz.talretro.wql.env.WqlEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvidenceHelper extends BaseAbstractEvidenceHelper implements Evidence {

    private static final Logger LOG = LoggerFactory.getLogger(EvidenceHelper.class);

    protected final EvidenceType evidenceType;
    protected final String evidenceName;

    private BundleAccessor bundleAccessor = null;

    public String localizeFilter(RequestArgs requestArgs, String filterRules) throws WSBusinessException {
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        final WSFilterLocalizator loc = new WSFilterLocalizator(WSBundle.getBundle(requestArgs.getRequestContext().getUserContext().getLangCode(), voBL.getCurrentLegislationCountryCode()), "pokus");
        return loc.optimizeAndLocalizeFilter(Wql.toFilter(filterRules, WqlEnvironment.from(voBL)));
    }

    @Override
    public BundleAccessor getBundleAccesor(String langCode) {
        WSProject project = getProject();
        String legislationCountryCode = project != null ? project.getLegislationCountryCode() : null;
        // The accessor is built once and cached, so the language and legislation country of the
        // first call fix it for this helper instance. Later calls with another langCode still get
        // the first bundle.
        if (this.bundleAccessor == null) {
            WSBundle bundle = WSBundle.getBundle(langCode, legislationCountryCode);
            // Falls back to the default bundle when no bundle exists for the language and country
            // pair, so callers never receive an accessor wrapping null.
            if (bundle == null) {
                bundle = WSBundle.getDefaultBundle();
            }
            this.bundleAccessor = new UctoBundleAccessorImpl(bundle);
        }
        return this.bundleAccessor;
    }

    @Override
    public int getRowCount(RequestArgs requestArgs, ParametersHolder parameters) throws WSBusinessException {
        ListParameters listParameters = parameters.getParameter(ListParameters.class);
        final WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        prepareFilter(requestArgs, requestArgs.getRequestContext(), voBL, listParameters, false);

        final String namedFilter = listParameters.getNamedFilter();
        return getRowCountInternal(voBL, namedFilter);
    }

    /**
     * Rebuilds the secondary filters of voBL in place, so the order of steps matters. The explicit
     * filter rules are combined into the existing secondary filters first. The full-text filter
     * and the quick filters are then ANDed on top of that result. Calling this twice on the same
     * voBL adds the filters twice.
     */
    protected final void prepareFilter(RequestArgs requestArgs, RequestContext requestContext, WSValueObjectBL voBL, ListParameters listParameters, boolean isForSuggest) throws WSBusinessException {
        String filterRules = listParameters.getFilterRules();
        if (filterRules != null && !filterRules.isEmpty()) {
            // A "filter:<id>" value refers to a stored filter. Anything else is parsed as WQL, so
            // a saved-filter reference is never handed to the WQL parser.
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
        Collection<WSFilter> filters = new ArrayList<>();
        if (voBL.getSecondaryFilters() != null)
            filters.add(voBL.getSecondaryFilters());
        // Suggest requests skip the full-text query but still get the explicit and quick filters.
        if (!isForSuggest) {
            String fullTextQuery = listParameters.getFullTextQuery();
            if (fullTextQuery != null && !fullTextQuery.isEmpty()) {
                WSFilter fullTextFilter = voBL.createFullTextFilter(fullTextQuery);
                filters.add(fullTextFilter);
            }
        }
        Map<String, String> quickFilters = listParameters.getQuickFilter();
        if (quickFilters != null && !quickFilters.isEmpty()) {
            WSFilterGroups fg = getFilterGroupsInternal(requestArgs, quickFilters);
            WSFilter fil = fg.generateFilter();
            if (fil != null) {
                filters.add(fil);
            }

        }
        voBL.setSecondaryFilters(filters);

        // Filtr platnosti pro ciselniky
        if (voBL instanceof WSCiselnikBL && listParameters.getFiltrovatPlatnost() != null) {
            ((WSCiselnikBL) voBL).setFiltrPlatnostiEnabled(listParameters.getFiltrovatPlatnost());
        }
    }

    /**
     * matches() must cover the whole input, so the lazy group still captures everything after the
     * prefix. For example, "filter:42" yields "42", while "xfilter:42" does not match.
     */
    private static final Pattern SAVED_FILTER = Pattern.compile("filter:(.*?)");

    private WSFilter handleSavedFilter(String filterInUrl, WSValueObjectBL voBl) throws WSBusinessException {
        Matcher m = SAVED_FILTER.matcher(filterInUrl);
        if (!m.matches()) {
            return null;
        }
        String savedFilterIdStr = m.group(1);
        WSValueObjectBLImpl<Filtr> filtrVoBl = (WSValueObjectBLImpl)voBl.getVoBL(30017);
        // Throws when no stored filter matches the id, rather than returning null, so an unknown
        // saved filter ends the request instead of silently listing everything.
        Filtr filtr = (Filtr) new FindObjectLikeImport(filtrVoBl).throwExceptionIfNotFound().forString(savedFilterIdStr);
        return Wql.toFilter(filtr.getObsahFiltru(), WqlEnvironment.from(voBl));
    }

    /**
     * Subclasses override this to restrict every listing of the evidence. Null means no
     * restriction, and WSFilters.andSkipNulls drops it.
     */
    protected WSFilters.WSFilter getListFilters(WSValueObjectBL voBL) {
        // Zakladni implementace nic nefiltruje.
        return null;
    }

    private WSFilter getCombinedListAndSecondaryFilter(WSValueObjectBL voBL) {
        return WSFilters.andSkipNulls(getListFilters(voBL), voBL.getSecondaryFilters());
    }

    /**
     * Names are compared case-insensitively. An unknown name raises IllegalArgumentException, not
     * a business exception.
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

    protected Iterator<? extends WSValueObject> listInternal(WSValueObjectBL voBL,
                                                   String namedFilter,
                                                   boolean usePagingEvict,
                                                   Long offset,
                                                   Long limit) throws WSBusinessException {
        LOG.debug("listInternal(voBL={}, namedFilter={}, usePagingEvict={}, offset={}, limit={})", voBL, namedFilter,
                usePagingEvict, offset, limit);
        // With a named filter, the list filter and the request's secondary filters are combined
        // and passed to the named filter. Without one, only getListFilters is passed here, and the
        // secondary filters set on voBL apply through voBL itself.
        if (StringUtils.isNotEmpty(namedFilter)) {
            WSFilter listFilter = getCombinedListAndSecondaryFilter(voBL);
            WSNamedFilter filter = findNamedFilter(voBL, namedFilter);
            return filter.pagingIterator(usePagingEvict, offset, limit, listFilter);
        } else {
            return new PagingIterator(voBL, getListFilters(voBL), usePagingEvict, offset, limit, true);
        }
    }
    
    protected int getRowCountInternal(WSValueObjectBL voBL, String namedFilter) throws WSBusinessException {
        LOG.debug("getRowCountInternal(voBL={}, namedFilter={})",voBL, namedFilter);
        if (StringUtils.isNotEmpty(namedFilter)) {
            WSFilter listFilter = getCombinedListAndSecondaryFilter(voBL);
            WSNamedFilter filter = findNamedFilter(voBL, namedFilter);
            return filter.readRowCount(listFilter);
        } else {
            // View business objects are counted without the list filter. Every other object passes
            // getListFilters, which may be null.
            return voBL instanceof WSViewBLImpl ? voBL.readRowCount() : voBL.readRowCount(getListFilters(voBL));
        }
    }

    /**
     * Loading by primary key must find a code-list record even when it is outside its validity
     * period. The validity filter is switched off only for this lookup and switched back on in
     * finally, so it is also restored when the lookup throws. It is switched only when it was
     * enabled to begin with.
     */
    public WSValueObject getByPK(WSValueObjectBL voBL, Long id) throws WSBusinessException {
        // Jednoznacne nalezeni ciselniku bez zohledneni platnosti
        if (voBL instanceof WSCiselnikBL) {
            WSCiselnikBL viewBL = (WSCiselnikBL)voBL;
            if (viewBL.isFiltrPlatnostiEnabled()) {
                try {
                    viewBL.setFiltrPlatnostiEnabled(false);
                    // id is narrowed with intValue, so values above Integer.MAX_VALUE wrap around.
                    return voBL.findByPkStrict(id.intValue());
                } finally {
                    viewBL.setFiltrPlatnostiEnabled(true);
                }
            }
        }

        return voBL.findByPkStrict(id.intValue());
    }

    @Override
    public Object list(final RequestArgs requestArgs, final Long limit, final Long offset, final DataType dataType,
                       final ParametersHolder parameters) throws WSBusinessException {
        LOG.debug("list(requestArgs={}, limit={}, offset={}, dataType={}, parameters={})", requestArgs, limit, offset,
                dataType, parameters);

        // Report rendering covers pdf always, and xls/xlsx only when a report name is given. Plain
        // spreadsheets are not rendered as reports.
        final boolean isReportRendering = isReportRendering(dataType, parameters);
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        WSProject project = voBL.getProject();
        if (isReportRendering) {
            project.setReportRendering(true);

            // The DAO is initialized before the rendering flag takes effect on the work inside the
            // transaction.
            voBL.getDao(); // inicializace DAO pred renderovanim reportu
        }
        try {
            return voBL.doBusinessTask(new WSBusinessTxTask<Object>() {
                @Override
                public Object execute() throws WSBusinessException, WSDaoException {
                    return listTx(requestArgs, limit, offset, dataType, parameters);
                }
            });
        } finally {
            // The project flag is reset in finally, so a failed render does not leave later
            // requests on the same project in report mode.
            if (isReportRendering) {
                project.setReportRendering(false);
            }
        }
    }

    private static boolean isReportRendering(DataType dataType, ParametersHolder parameters) {
        return (dataType == DataType.pdf || ((dataType == DataType.xls || dataType == DataType.xlsx)&& hasReportName(parameters)));
    }

    private static boolean hasReportName(ParametersHolder parameters) {
        ReportParameters reportParams = parameters.getParameter(ReportParameters.class);
        return reportParams != null && !WSValidationUtil.isBlank(reportParams.getReportName());
    }

    private Object listTx(RequestArgs requestArgs, Long limit, Long offset, DataType dataType, ParametersHolder parameters)
            throws WSBusinessException {
        LOG.debug("listTx(requestArgs={}, limit={}, offset={}, dataType={}, parameters={})",
                requestArgs, limit, offset, dataType, parameters);

        // Defaults are 20 rows starting at offset 0 when the caller gives no paging.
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
        // Suggest mode bypasses the read-privilege check. Without the privilege, v2 user requests
        // are narrowed to the current user by replacing the filter rules. Other sub-evidences may
        // be explicitly allowed. Everything else is denied.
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
            validateNoOrder(listParameters, voBL, offset, isReportRendering(dataType, parameters), InfoMode.suggest == mode);

            // Suggest uses the default order instead of the requested one and builds filters
            // without full text. It returns before the general prepareFilter below, so filters are
            // never applied twice.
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

            // Filters are prepared after the order and before the relation validation and data
            // reading, which both depend on the final filters.
            prepareFilter(requestArgs, requestArgs.getRequestContext(), voBL, listParameters, false);

            validateListRelations(relations, limit, offset, listParameters, voBL);
            Iterator<? extends WSValueObject> voList = null;
            // pdf and xls/xlsx leave voList null because their generators read the rows
            // themselves. Any case below that touches voList directly must not be one of these
            // types, or it gets a NullPointerException.
            if ((DataType.pdf != dataType) && ((DataType.xls != dataType) && (DataType.xlsx != dataType))) { // pdf a xls si data nacitaji az pri generovani
                voList = readData(voBL, listParameters, limit, offset, dataType);
            }
            switch (dataType) {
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
                    if (hasReportName(parameters)) {
                        return generateXls(voBL, voList, requestArgs.getRequestContext(), parameters.getParameter(ReportParameters.class), listParameters, limit, offset, dataType == DataType.xlsx);
                    } else {
                        FileResult result = null;
                        // The report-less spreadsheet needs rows up front, but the pdf/xls skip
                        // above left voList null. Reading here with the same limit and offset
                        // keeps paging identical to the other formats.
                        if (voList == null) {
                            voList = readData(voBL, listParameters, limit, offset, dataType);
                        }
                        result = generateXlsWithoutReport(voBL, voList, detailParameters, dataType == DataType.xlsx);
                        if (result != null) {
                            return result;
                        }
                        // else fallback na xml
                    }
                // Reached either directly for xml and dbf or by falling through from xls/xlsx when
                // the report-less export returned null. In that case voList was already read
                // there, so this branch always works on an iterator, never on null.
                case xml: // no break
                case dbf: {

                    Integer rowCount = null;
                    // Counting calls getRowCount, which runs prepareFilter again on the same voBL.
                    // The count is requested before any data is written.
                    if (parameters.getParameter(XmlParameters.class).getAddRowCount()) {
                        rowCount = getRowCount(requestArgs, parameters);
                    }

                    ByteArrayIfExceedFileOutputStream out = new ByteArrayIfExceedFileOutputStream();
                    XMLStreamWriter file = WSToXml.createXMLStreamWriter(out);
                    DataWriter writer = new XMLDataWriter(file, new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()), new IncludePathMatcherImpl(xmlParameters.getIncludes()));
                    RelationHandler relationHandler = new RelationHandlerImpl(this, requestArgs, relations, addonInfo);
                    generateXml(writer, voBL, voList, detailParameters.getInfo(), detailParameters.getCustomDetail(), addonInfo, mode, rowCount, xmlParameters, false, relationHandler, dataType);
                    // The writer is closed before out.getData() so that all buffered output is
                    // flushed into the stream.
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
                    // JSON is written as UTF-8 explicitly instead of in the platform default
                    // charset.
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
                    // ISDOC needs at least one document. An empty result raises
                    // UnsupportedOperationException rather than producing an empty file.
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
                    final WSValueObject vo = PeppolHelper.vyberJedinyDoklad(voList, voBL, evidenceType, evidenceName);
                    return convertValueObject(requestArgs, voBL, vo, dataType, parameters);
                default:
                    throw new UnsupportedOperationException("Not implemented yet. Do you want implement it?");
            }
        } catch (IOException | XMLStreamException ex) {
            throw new WSBusinessRTException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns null on an IOException, and the xls/xlsx caller then falls back to XML output.
     * Business exceptions still propagate.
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
            for (int i = 0; i < propertyNames.size(); i++) {
                String propName = propertyNames.get(i);
                String headerText = voBL.getPropertyTitle(propName);
                exporter.writeHeader(rowIndex, i, headerText);
            }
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
            
            Workbook workbook = exporter.getSheet().getWorkbook();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole workbook is held in memory before it is wrapped as a document.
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

}
