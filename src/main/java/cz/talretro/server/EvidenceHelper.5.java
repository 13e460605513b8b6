package cz.talretro.server;
import cz.talretro.WSProject;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.AutomationEvidence;
import cz.talretro.api.DataType;
import cz.talretro.api.DetailParameters;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FormatParameters;
import cz.talretro.api.JavaScriptContentWrapper;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.XmlParameters;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.WSMapping;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.dao.query.IOrder;
import cz.talretro.dao.query.WSFkOrder;
import cz.talretro.dao.query.WSOrder;
import cz.talretro.exportimport.RelationHandler;
import cz.talretro.exportimport.XmlAliases;
import cz.talretro.io.ByteArrayIfExceedFileOutputStream;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.ZamekException;
import cz.talretro.service.edi.EDIException;
import cz.talretro.service.impl.WSViewBLImpl;
import cz.talretro.service.w.impl.AutomationBLImpl;
import cz.talretro.service.w.impl.ZamekBLImpl;
import cz.talretro.stapler.export.CsvDataWriter;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.IncludePathMatcherImpl;
import cz.talretro.stapler.export.JSONDataWriter;
import cz.talretro.stapler.export.XMLDataWriter;
import cz.talretro.util.WSBeanUtils;
import cz.talretro.util.WSClassUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSToXml;
import cz.talretro.vo.Dictionary;
import cz.talretro.vo.Klicable;
import cz.talretro.vo.UnknownPropertyException;
import cz.talretro.vo.VirtualFieldSqlExpression;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.WSVoShortCut;
import cz.talretro.vo.Zamekable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.ws.rs.core.UriInfo;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("squid:S3740") // "Raw types" shouldn't be used
public class EvidenceHelper extends BaseAbstractEvidenceHelper implements Evidence {
    private static final Logger LOG = LoggerFactory.getLogger(EvidenceHelper.class);

    protected final EvidenceType evidenceType;

    private InputStream generateCsv(RequestArgs requestArgs, DataType dataType, WSValueObjectBL<?> voBL,
                                    XmlParameters xmlParameters, FormatParameters formatParameters, Set<String> relations,
                                    Set<ListParameters.AddonInfo> addonInfo, Iterator<? extends WSValueObject> voList, DetailParameters detailParameters,
                                    ListParameters.InfoMode mode, boolean isDetail) throws IOException, WSBusinessException {
        // The output buffer starts in memory and spills to a file once it grows too large, so big
        // CSV exports do not have to fit in the heap.
        ByteArrayIfExceedFileOutputStream wrout = new ByteArrayIfExceedFileOutputStream();
        DataWriter writer = new CsvDataWriter(wrout,
                new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()), //$NON-NLS-1$
                new IncludePathMatcherImpl(xmlParameters.getIncludes()), formatParameters.getEncoding(),
                formatParameters.getDelimiter(), formatParameters.isCsvAttributeMode());
        RelationHandler relationHandler = new RelationHandlerImpl(this, requestArgs, relations, addonInfo);
        generateXml(writer, voBL, voList, detailParameters.getInfo(), detailParameters.getCustomDetail(), addonInfo, mode, null, xmlParameters, isDetail,
                relationHandler, dataType);
        // The writer must be closed before the data is taken, so buffered CSV output is flushed
        // into the stream.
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

    private void validateNoOrder(ListParameters listParameters, WSValueObjectBL<?> voBL, long offset, boolean reportRendering, boolean suggest)
            throws WSBusinessException {
        // These checks only apply when no-order is requested. Each one rejects a combination that
        // depends on a stable row order, such as paging by start, reports or suggest mode.
        if (!listParameters.isNoOrder()) {
            return;
        }

        ListParameters.Order[] orders = listParameters.getOrder();
        if (orders != null && orders.length > 0) {
            throw new WSBusinessException(voBL.getMessage("noOrderWithOrderingNotAllowed", //$NON-NLS-1$
                    "Parametr '%p' nelze použít společně s řazením ('%p', '%p').", new Object[]{ //$NON-NLS-1$
                            "no-order", "order", "sort"}));
        }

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

    private void prepareOrder(RequestArgs requestArgs, ListParameters listParameters, WSValueObjectBL<?> voBL, boolean asGui) throws WSBusinessException {
        ListParameters.Order[] ordersOrig = listParameters.getOrder();

        // no-order takes priority over both an explicit order and the default order.
        // validateNoOrder rejects a request that combines it with an explicit order.
        if (listParameters.isNoOrder()) {
            voBL.disableOrder();
        } else if (ordersOrig != null && ordersOrig.length > 0) {
            Collection<WSOrder> orders = new ArrayList<>();
            for (ListParameters.Order order : ordersOrig) {
                Dictionary allPropertiesDictionary = voBL.getBeanSetting().getAllPropertiesDictionary();

                String propName = order.getPropertyName();

                String[] splitPropName = propName.split("\\."); //$NON-NLS-1$
                boolean ascending = order.getOrderType() == ListParameters.Order.OrderType.ascending;
                // A name with exactly one dot is read as foreign key plus property on the related
                // evidence. Names with more dots fall to the else branch and are translated as a
                // whole.
                if (splitPropName.length == 2) {
                    // Each part is translated against its own evidence's dictionary. The second
                    // part uses the related evidence's dictionary, which is looked up by way of
                    // the key's form id.
                    String fkPropName = ApiHelper.translateToCz(splitPropName[0], allPropertiesDictionary);
                    fkPropName = originalOfAlias(fkPropName, voBL);
                    fkPropName = WSBeanUtils.getOrderByPropertyName(fkPropName, voBL.getVoClass());
                    WSValueObjectBL fkPropVoBL = voBL.getVoBL(voBL.getFkPropertyFormId(fkPropName));
                    allPropertiesDictionary = fkPropVoBL.getBeanSetting().getAllPropertiesDictionary();
                    propName = ApiHelper.translateToCz(splitPropName[1], allPropertiesDictionary);
                    propName = originalOfAlias(propName, fkPropVoBL);
                    // The translated name is written back into the request parameters, so later
                    // steps see the internal name and not the one the client sent.
                    order.setPropertyName(fkPropName + "." + propName); //$NON-NLS-1$
                    // Both sides are checked, so a sortable property cannot be reached through a
                    // key that is not itself sortable.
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
            voBL.setOrder(orders.toArray(new WSOrder[0]));
        } else if (asGui) {
            setDefaultOrder(requestArgs, voBL);
        }
    }

    private String originalOfAlias(String propName, WSValueObjectBL<?> voBL) {
        // A name that is already sortable is kept as it is. Only otherwise is it treated as an XML
        // alias and mapped back, and an unknown alias is passed through unchanged so
        // validateSorting can reject it.
        if (voBL.isSortableProperty(propName)) {
            return propName;
        }
        String original = XmlAliases.originalOf(voBL.getVoClass(), voBL.getModulKey(), propName);
        return original != null ? original : propName;
    }

    private void validateSorting(String propertyName, WSValueObjectBL voBL) throws WSBusinessException {
        // Properties that exist but cannot be sorted get a business message. Names that are not
        // active properties are reported as unknown instead.
        if (!voBL.isSortableProperty(propertyName)) {
            if (voBL.isActiveProperty(propertyName)) {
                throw new WSBusinessException(voBL.getMessage("propertyNotForSorting", "Vlastnost '%p' nelze použít pro řazení.",
                        new Object[]{propertyName}));
            } else {
                throw new UnknownPropertyException(propertyName);
            }
        }
    }

    private Iterator<? extends WSValueObject> readData(WSValueObjectBL<?> voBL, ListParameters listParameters, Long limit, Long offset,
                                                       DataType dataType) throws WSBusinessException {
        LOG.debug("readData(voBL={}, listParameters={}, limit={}, offset={}, dataType={})", voBL, listParameters, limit, offset, dataType); //$NON-NLS-1$
        // A preselected id list takes priority over the named filter, limit and offset, none of
        // which are applied in this case.
        if (listParameters.getPreselectedIdsXml() != null) {
            return new PreselectedVosItereator<>(listParameters.getPreselectedIdsXml(), voBL);
        }

        // The paging-evict mode is only used for streamed text formats; object, pdf, xls and xlsx
        // results are handled after reading, so their rows stay attached.
        boolean usePagingEvict = dataType != DataType.object && dataType != DataType.pdf && dataType != DataType.xls && dataType != DataType.xlsx;
        return listInternal(voBL, listParameters.getNamedFilter(), usePagingEvict, offset, limit);
    }

    private void setDefaultOrder(RequestArgs requestArgs, WSValueObjectBL<?> voBL) throws WSBusinessException {
        IOrder[] defaultOrders = getDefaultOrders(requestArgs);
        if (defaultOrders != null && defaultOrders.length > 0) {
            voBL.setOrder(defaultOrders);
        }
    }

    private Object handleSuggest(RequestArgs requestArgs, Long limit, Long offset, DataType dataType, ListParameters listParameters, WSValueObjectBL<?> voBL)
            throws WSDaoException, XMLStreamException, IOException {
        LOG.debug("handleSuggest(requestArgs={}, limit={}, offset={}, dataType={}, listParameters={}, voBL={})", requestArgs, limit, offset, dataType, listParameters, voBL); //$NON-NLS-1$
        String q = listParameters.getFullTextQuery();
        if (q == null) {
            q = ""; //$NON-NLS-1$
        }
        // Every matching row is fetched first, and paging is then done in memory, so total always
        // counts all matches and not just the returned page.
        List<WSVoShortCut> all = voBL.findSuitableRows(q, 0, Integer.MAX_VALUE);
        int total = all.size();
        int from = offset.intValue();
        // The page end is cut down to the row count so subList never reads past the end. Example:
        // 12 rows, offset 5, limit 10 gives to 15, cut to 12, so rows 5 to 11 are returned.
        int to = from + limit.intValue();
        if (to > total) {
            to = total;
        }
        // offset past the end gives an empty page
        if (from > to) {
            // Clamping from to to keeps subList's from <= to rule; without it an offset past the
            // total would throw. Example: 12 rows, offset 20, limit 10 gives to 12, then from 12,
            // an empty page.
            from = to;
        }

        List<WSVoShortCut> results = all.subList(from, to);

        switch (dataType) {
            case xml:
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                XMLStreamWriter file = WSToXml.createXMLStreamWriter(out);
                DataWriter writer = new XMLDataWriter(file,
                        new DefaultXmlUrlResolver(voBL.getBaseService(), requestArgs.getRequestContext(), requestArgs.getUrlSuffix()));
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
                return results;
            default:
                throw new UnsupportedOperationException("Not implemented yet. Do you want implement it?"); //$NON-NLS-1$
        }
    }

    @Override
    public void delete(RequestArgs requestArgs, Long id) throws WSBusinessException {
        LOG.debug("delete(requestArgs, id={}); evidenceType={}", id, evidenceType); //$NON-NLS-1$
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());

        delete(requestArgs, id, voBL);
    }

    @SuppressWarnings({"unused", "unchecked", "RedundantSuppression"})
    protected void delete(RequestArgs requestArgs, Long id, WSValueObjectBL voBL) throws WSBusinessException {
        WSValueObject vo = getByPK(voBL, id);

        LOG.trace("voBL for '{}' found vo for deletion: '{}'", voBL.getVoSimpleName(), vo); //$NON-NLS-1$

        // A missing record is reported as not found before any lock or privilege check runs.
        if (vo == null) {
            throw new WSObjectNotFoundException(id, voBL.getVoClassName());
        }

        // A locked record cannot be deleted. This is checked before privileges, so a locked record
        // gives a ZamekException rather than access denied.
        if (vo instanceof Zamekable) {
            Zamekable zamekable = (Zamekable) vo;
            // form id of the lock evidence
            ZamekBLImpl zamekBL = (ZamekBLImpl) voBL.getVoBL(30100);
            if (zamekBL.isZamknuto(zamekable)) {
                String msg = voBL.getMessage("lockedRecordDeleteForbidden", "Zamčený záznam nelze vymazat.");
                throw new ZamekException(msg);
            }
        }

        // Deleting needs all three things: the record must be deletable, the user must hold the
        // delete privilege for this form, and deletion must not be prohibited for this evidence.
        if (!voBL.isVoDeletable(vo) || !voBL.getProject().hasDeletePrivilege(formId, vo) || deleteProhibited()) {
            throw new WSAccessDeniedException();
        }

        voBL.delete(id.intValue());
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ImportResultWrapper importData(RequestArgs requestArgs, UriInfo uriInfo, ParametersHolder parameters, boolean dryRun, boolean failOnWarning, Long id,
                                          DataType resultDataType, DataType dataType, byte[] data) throws WSBusinessException {
        LOG.debug(
                "importData(requestArgs={}, uriInfo={}, parameters={}, dryRun={}, failOnWarning={}, id={}, resultDataType={}, dataType={}, data)", requestArgs, uriInfo, parameters, dryRun, failOnWarning, id, resultDataType, dataType); //$NON-NLS-1$

        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());

        // A view that has a master bean is imported through the master's business layer, so its
        // writes go to the underlying evidence.
        if (voBL instanceof WSViewBLImpl) {
            WSViewBLImpl viewBL = (WSViewBLImpl) voBL;
            if (viewBL.getMasterBeanFormId() > 0) {
                voBL = ((WSViewBLImpl) voBL).getMasterBeanVoBL();
            }
        }

        XmlParameters xmlParameters = parameters.getParameter(XmlParameters.class);

        WSProject project = voBL.getProject();
        WSValueObject vo = null;
        // Updating an existing record needs the update privilege on that record. Without an id, no
        // privilege is checked here.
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
            // The context is set before XSLT and the import, so automation elements can resolve
            // the server URL. The finally block clears it only if it was set here.
            automationImportContext = initAutomationImportContext(uriInfo, dataType, data);
            is = handleXSLT(true, parameters, new ByteArrayInputStream(data), voBL);

            switch (dataType) {
                case xml:
                    return importXml(requestArgs, voBL, resultDataType, dryRun, failOnWarning, vo, is, xmlParameters);
                case isdoc:
                case isdocx:
                case pdf:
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
            if (automationImportContext) {
                AutomationBLImpl.clearRequestServerUrl();
            }
        }
    }

    // Server URL context is set only when XML contains automation elements.
    private boolean initAutomationImportContext(UriInfo uriInfo, DataType dataType, byte[] data) {
        // Automation evidences do not get this context.
        if (this instanceof AutomationEvidence) {
            return false;
        }
        if (dataType == DataType.xml && containsAutomationElement(data)) {
            AutomationBLImpl.setRequestServerUrl(resolveServerUrl(uriInfo));
            return true;
        }
        return false;
    }

    private boolean containsAutomationElement(byte[] data) {
        // This is a plain substring test on the UTF-8 text, so the element name showing up
        // anywhere, even in text content, turns the context on.
        return data != null && new String(data, StandardCharsets.UTF_8).contains("<automatizace");
    }

    private String resolveServerUrl(UriInfo uriInfo) {
        if (uriInfo == null) {
            return null;
        }
        URI baseUri = uriInfo.getBaseUri();
        return baseUri.getScheme() + "://" + baseUri.getAuthority() + "/c/" + getCompanyContext().getCompanyId();
    }

    private String resolveDbName(WSValueObjectBL voBL, String propertyName) {
        LOG.trace("resolveDbName(voBL={}, propertyName={})", voBL, propertyName); //$NON-NLS-1$
        // For views, columns are resolved on the master bean, and a view without a master gives
        // null.
        WSValueObjectBL masterVoBL = voBL instanceof WSViewBLImpl ? ((WSViewBLImpl) voBL).getMasterBeanVoBL() : voBL;

        if (masterVoBL == null) {
            return null;
        }

        WSMapping mapping = masterVoBL.getMapping();
        Class voClass = masterVoBL.getVoClass();
        String dbName = null;
        if (mapping.existsColumn(voClass, propertyName)) {
            dbName = mapping.convertToColumn(voClass, propertyName);
        } else {
            WSValueObject vo = WSBeanUtils.getVoFromClass(voClass);
            if (vo.containsProperty(propertyName)) {
                VirtualFieldSqlExpression a = (VirtualFieldSqlExpression) WSBeanUtils.getPropertyAnnotation(propertyName, VirtualFieldSqlExpression.class,
                        vo);

                // A virtual field maps to its SQL expression with the "{a}." alias prefix removed.
                // A property with no such annotation gives null.
                dbName = a != null ? WSStringUtils.remove(a.value(), "{a}.") : null;
            }
        }
        return dbName;
    }

    @Override
    public boolean propertyIsSet(RequestContext requestContext, String pn) throws WSBusinessException {
        WSValueObjectBL voBL = getVoBL(requestContext);
        // Only vybKlice, compared without regard to case, on a Klicable evidence counts as set.
        // Every other property name gives false.
        if ("vybKlice".equalsIgnoreCase(pn) && WSClassUtil.implementsInterface(voBL.getVoClass(), Klicable.class)) { //$NON-NLS-1$
            return true;
        } else {
            return false;
        }
    }

}
