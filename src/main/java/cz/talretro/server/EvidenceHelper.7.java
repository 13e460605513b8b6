package cz.talretro.server;
import cz.talretro.api.ActionDescriptor;
import cz.talretro.api.ActionDescriptorIsService;
import cz.talretro.api.ActionMakesSense;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.DataType;
import cz.talretro.api.DokladEvidence;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceFilterGroup;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.ListParameters;
import cz.talretro.api.PropertyNames;
import cz.talretro.api.RelationsConstants;
import cz.talretro.api.ReportDescriptor;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.SubEvidenceParams;
import cz.talretro.api.UserContext;
import cz.talretro.api.WSNamedFilterDescriptor;
import cz.talretro.api.WorkflowDescriptor;
import cz.talretro.config.WSBundle;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.WSDaoLocalizedException;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.exportimport.XmlAliases;
import cz.talretro.exportimport.XmlExporter;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.service.ActionTask;
import cz.talretro.service.PrilohableBL;
import cz.talretro.service.UcelableBL;
import cz.talretro.service.UdalostableBL;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSBusinessTxTask;
import cz.talretro.service.WSFilterGroup;
import cz.talretro.service.WSFilterGroups;
import cz.talretro.service.WSFilterObject;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.adr.impl.AdrUdalostBLImpl;
import cz.talretro.service.dok.DokladBL;
import cz.talretro.service.dok.impl.PolDoklBLImpl;
import cz.talretro.service.exporter.ExporterFactory;
import cz.talretro.service.w.impl.PrilohaBLImpl;
import cz.talretro.service.w.impl.UcelBLImpl;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSRelation;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.dok.Doklad;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see EvidenceType
 */
public class EvidenceHelper extends BaseAbstractEvidenceHelper implements Evidence {
  private static final Logger LOG = LoggerFactory.getLogger(EvidenceHelper.class);
  protected final EvidenceType evidenceType;

  public Set<String> getInvisibleProperties(RequestArgs requestArgs) throws WSBusinessException {
    WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
    Set<String> invisibleProps = voBL.getInvisibleProperties();

    // vyřešit neviditelnost pro list
    List<String> modifiedProps = new ArrayList<>(voBL.getAllProperties());
    // get exporter can modify list to export -> be careful when called from this method!
    getExporter(requestArgs).modifyExportedPropertiesList(modifiedProps, ListParameters.Info.full, voBL);

    // Whatever the exporter dropped for a full listing counts as invisible too, on top of the
    // properties the logic layer already marks invisible.
    Set<String> removedProps = voBL.getAllProperties();
    removedProps.removeAll(modifiedProps);
    invisibleProps.addAll(removedProps);

    // Names are stored in the internal dictionary and are translated to their English API names
    // before they go back to the caller.
    return ApiHelper.translateToEn(invisibleProps, voBL.getBeanSetting().getAllPropertiesDictionary());
  }

  public PropertyNames getInvisiblePropertyNames(RequestArgs requestArgs) throws WSBusinessException {
    UserContext userContext = requestArgs.getRequestContext().getUserContext();
    CompanyContext companyContext = userContext.getCompanyContext();
    boolean accessible = companyContext.canAccessEvidence(userContext, evidenceType);
    // Without access to the evidence no property list is computed at all; an empty set is also
    // sent as null, so callers only see null or a non-empty set.
    Set<String> names = accessible ? getInvisibleProperties(requestArgs) : null;
    if (WSUtils.isNullOrEmpty(names)) names = null;

    return new PropertyNames(getName(requestArgs), accessible, getTagName(requestArgs), names);
  }

  public boolean getHasReports(RequestArgs requestArgs) {
    WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
    try {
      WSReportImpl reportBL = new WSReportImpl();
      reportBL.setDataBL(voBL);
      reportBL.setLocaleCode(requestArgs.getRequestContext().getUserContext().getLangCode());
      return !reportBL.getReportsForForm(voBL.getFormInfo(), voBL.getProject()).isEmpty();
    } catch (Exception e) {
      // The report lookup throws checked exceptions that this signature cannot declare, so they
      // are wrapped unchecked with the cause kept.
      throw new RuntimeException(e.getMessage(), e);
    }
  }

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

  protected interface EvidenceFactory {
    Evidence getEvidence();
  }

  public Map<String, Evidence> getRelations(RequestArgs requestArgs, WSValueObject parent, boolean addAliases) throws WSDaoLocalizedException {
    WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
    return getRelations(requestArgs, parent, addAliases, voBL);
  }

  public final Map<String, Evidence> getRelations(RequestArgs requestArgs, WSValueObject parent, boolean addAliases, WSValueObjectBL voBL) throws WSDaoLocalizedException {
    LOG.debug("getRelations(requestArgs={}, parent={}, addAliases={}, voBL={})", requestArgs, parent, addAliases, voBL);
    Map<String, Evidence> evMap = new HashMap<String, Evidence>();
    ArrayList<WSRelation> visibleRelations = new ArrayList<>(Arrays.asList(voBL.getVisibleRelations()));
    // Subclasses may add or drop relations here before lookup; the list is a copy, so the array
    // from the logic layer is left unchanged.
    modifyVisibleRelations(visibleRelations, voBL);
    for (WSRelation relation : visibleRelations) {
      int subFormId = relation.getFormId();
      // Only relations whose target form maps to a known evidence type and that the user may read
      // are exposed; anything else is silently left out of the map.
      EvidenceType evType = ((CompanyContextImpl) getCompanyContext()).getEvidenceTypeForVoBL(voBL.getVoBL(subFormId));
      if (evType != null && baseService.getProject().hasReadPrivilege(subFormId)) {
        String relationName = relation.getRelationOrCollectionName();
        if (relationName == null) {
          // A relation without its own name falls back to the first alias path of the target
          // evidence type, so the alias paths array must not be empty.
          relationName = evType.getAliasPaths()[0];
        } else {
          // aliased-relation-name
          Set<XmlAliases.Alias> aliases = XmlAliases.aliasesFor(voBL.getVoClass(), relationName);
          XmlAliases.Alias firstAlias = aliases.isEmpty() ? null : aliases.iterator().next();
          // Deprecated aliases are never used as the key; the raw relation name stays in that
          // case, and only the first alias in iteration order is looked at.
          if (firstAlias != null && !firstAlias.isDeprecated()) {
            relationName = firstAlias.getName();
          }
        }

        String fkPropName = relation.getFkPropName();
        WSValueObjectBL subVoBL = voBL.getVoBL(subFormId);
        // A PolDokl relation keyed on "doklad" has two candidate parent keys, so the sub-evidence
        // asks the PolDokl logic which property to use.
        if (subVoBL instanceof PolDoklBLImpl && "doklad".equals(fkPropName)) {
          // hack for PolDokl, this relation has two keys, which property should be used for parent key?
          fkPropName = ((PolDoklBLImpl) subVoBL).getDokladProperty();
        }

        SubCollectionEvidenceHelper sch = new SubCollectionEvidenceHelper(companyContext, subFormId,
                evType, parent, fkPropName, relationName);
        // With aliases on, one helper is reachable under every alias path, the type path and the
        // relation name; later puts overwrite earlier ones when two relations share a key.
        if (addAliases) {
          for (String aliasPath : evType.getAliasPaths()) {
            evMap.put(aliasPath, sch);
          }
          evMap.put(evType.getPath(), sch);
        }
        evMap.put(relationName, sch);
      }
    }
    Map<WSRelation, EvidenceFactory> extraRelations = getExtraRelations(requestArgs, voBL, parent);
    for (WSRelation relInfo : extraRelations.keySet()) {
      String relationName = relInfo.getCollectionName();
      // Extra relations never replace a standard relation of the same name; the factory is only
      // called when the name is still free, so no unused helper is built.
      if (!evMap.containsKey(relationName)) {
        evMap.put(relationName, extraRelations.get(relInfo).getEvidence());
      }
    }

    return evMap;
  }

  protected Map<WSRelation, EvidenceFactory> getExtraRelations(RequestArgs requestArgs, final WSValueObjectBL voBL, final WSValueObject parent) {
    // Insertion order is kept so extra relations are offered in a stable order: attachments,
    // events, linkages, user linkages, payment linkages.
    Map<WSRelation, EvidenceFactory> relations = new LinkedHashMap<WSRelation, EvidenceFactory>();
    if (hasAttachments(voBL)) {
      // Attachments are shown when the user may read either the general attachment form or the
      // form this evidence uses for its attachments.
      int formId = ((PrilohableBL) voBL).getPrilohyFormId();
      String fkPropName = ((PrilohaBLImpl) voBL.getVoBL(formId)).getPropertyPrilohaFor(voBL.getVoClass());
      String collectionName = "prilohy";
      relations.put(new WSRelation(formId, collectionName, fkPropName),
              new EvidenceFactory() {
                @Override
                public Evidence getEvidence() {
                  // The helper is built lazily, only when the sub-evidence is actually requested,
                  // and captures the parent and logic of this call.
                  return new AttachmentEvidenceHelper(companyContext, parent, (PrilohableBL) voBL, EvidenceHelper.this);
                }
              });
    }
    if (hasUdalosti(voBL)) {
      int formId = 4010;
      // The event foreign key is derived from the master value class, not from the value class
      // used for attachments.
      String fkPropName = ((AdrUdalostBLImpl) voBL.getVoBL(formId)).getPropertyUdalostFor(voBL.getMasterVoClass());
      String collectionName = "udalosti";
      relations.put(new WSRelation(formId, collectionName, fkPropName),
              new EvidenceFactory() {
                @Override
                public Evidence getEvidence() {
                  return new UdalostObjektuEvidenceHelper<>(companyContext, parent, (UdalostableBL) voBL, EvidenceHelper.this);
                }
              });
    }
    if (hasDocumentLinkages(voBL, requestArgs)) {
      // Document linkages carry no foreign key property; the linkage helpers resolve the parent
      // document themselves.
      String fkPropName = "";
      relations.put(new WSRelation(30003, "vazby", fkPropName),
              new EvidenceFactory() {
                @Override
                public Evidence getEvidence() {
                  // The cast is backed by hasDocumentLinkages, which only passes for DokladBL
                  // logic, so the parent is expected to be a Doklad.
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
    if (this instanceof BankaPokladnaEvidenceHelper) {
      // payment linkage sub-evidences: documents still to be paid, and all of them
      relations.put(new WSRelation(30015, RelationsConstants.DOKLADY_K_UHRADE), (EvidenceFactory) () -> new VazbyUhradEvidenceHelper(companyContext, parent, getEvidenceType(), true));
      relations.put(new WSRelation(30015, RelationsConstants.DOKLADY_K_UHRADE_VSE), (EvidenceFactory) () -> new VazbyUhradEvidenceHelper(companyContext, parent, getEvidenceType(), false));
    }
    return relations;
  }

  private boolean hasAttachments(WSValueObjectBL voBL) {
    return voBL instanceof PrilohableBL &&
            (baseService.getProject().hasReadPrivilege(1029) || baseService.getProject().hasReadPrivilege(((PrilohableBL) voBL).getPrilohyFormId()));
  }

  private boolean hasDocumentLinkages(WSValueObjectBL voBL, RequestArgs requestArgs) {
    return voBL instanceof DokladBL &&
            ((DokladEvidence)this).getCanVazby(requestArgs);
  }

  private boolean hasUserLinkages(WSValueObjectBL voBL) {
    return voBL.getUserRelationsResourceKey() != null &&
            baseService.getProject().hasReadPrivilege(30028);
  }

  private boolean hasUdalosti(WSValueObjectBL voBL) {
    return voBL instanceof UdalostableBL &&
            baseService.getProject().hasReadPrivilege(4010);
  }


  protected void modifyVisibleRelations(List<WSRelation> relations, WSValueObjectBL voBL) throws WSDaoLocalizedException {
    if (voBL instanceof UcelableBL && ((UcelableBL) voBL).isUcelableAndGdprEnabled()) {
      UcelableBL ucelableBL = (UcelableBL) voBL;
      UcelBLImpl ucelBl = (UcelBLImpl) voBL.getVoBL(ucelableBL.getUcelFormId());
      // The purpose relation is added only when the logic supports purposes and GDPR is switched
      // on for it.
      relations.add(new WSRelation(66001, "ucely", ucelBl.getPrimaryExternalIdPropertyName(voBL.getVoClass())));
    }
  }

  @Override
  public String getSubEvidenceCollectionName() throws WSBusinessException {
    return "";
  }

  @Override
  public Collection<Evidence> getSubEvidences(RequestArgs requestArgs, Object parent) throws WSDaoLocalizedException {
    return getRelations(requestArgs, (WSValueObject) parent, false).values();
  }

  public Evidence getSubEvidence(RequestArgs requestArgs, SubEvidenceParams subEvidenceParams) throws WSBusinessException {
    LOG.debug("getSubEvidence(requestArgs={}, subEvidenceParams={})", requestArgs, subEvidenceParams);
    Object parent = subEvidenceParams.getParent();
    String subEvidenceName = subEvidenceParams.getSubEvidenceName();
    // Individual price lists and change queries are created by their own factories, before the
    // generic relation lookup is tried.
    if (EvidenceType.INDIVIDUALNI_CENIK.getPath().equals(subEvidenceName)) {
      return CenyViewEvidenceHelper.createSubEvidence(companyContext, subEvidenceParams);
    } else if (DotazEvidenceHelper.isDotazZmeny(subEvidenceName)) {
      return DotazEvidenceHelper.createSubEvidence(companyContext, requestArgs, subEvidenceParams);
    } else {
      // Aliases are included so a sub-evidence can be addressed by any of its paths; an unknown
      // name yields null.
      return (Evidence) getRelations(requestArgs, (WSValueObject) parent, true).get(subEvidenceName);
    }
  }

  public Collection<ActionDescriptor> getActions(RequestArgs requestArgs, Object instance) throws WSBusinessException {
    LOG.debug("getActions(requestArgs={}, instance={})", requestArgs, instance);
    WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
    // NO_PRIVILEGE
    Collection<ActionDescriptor> actions = new ArrayList<ActionDescriptor>();
    // Without read privilege no actions are listed, not even the ones the logic layer would offer.
    if (!voBL.getProject().hasReadPrivilege(formId))
      return actions;

    if (voBL.getProject().hasCreatePrivilege(formId)) {
      if (!newProhibited()) {
        actions.add(createNewActionDesc(voBL.getBundle()));
        // Copy is only offered when creating new records is both allowed and not prohibited, since
        // a copy creates a new record.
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

  public Object processAction(RequestArgs requestArgs, String actionName, Long id, DataType dataType) throws WSBusinessException {
    LOG.debug("processAction(requestArgs={}, actionName={}, id={}, dataType={})", requestArgs, actionName, id, dataType);
    WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
    WSValueObject vo = null;
    // An id means the action works on an existing record and needs update privilege; without one
    // it needs create privilege.
    if (id != null) {
      vo = voBL.findByPk(id.intValue());
      // A missing record is reported as not found before privileges are checked, so the two
      // failures stay distinct.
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
    ActionTask<WSValueObject> actionTask = voBL.getActionTask(actionName, vo);
    // An action name the logic does not know is ignored without error, and the method always
    // returns null.
    if (actionTask != null) {
      actionTask.perform(vo);
    }
    return null;
  }

  public boolean supportPaging(RequestArgs requestArgs) throws WSBusinessException {
    return true;
  }

  @Override
  public List<? extends WSIdable> list(RequestArgs requestArgs, Long offset, Long limit) throws WSBusinessException {
    LOG.debug("list(requestArgs={}, offset={}, limit={})", requestArgs, offset, limit);
    final WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());
    // The listing runs in one business transaction so the iterator is fully read while its data
    // source is still open.
    return logika.doBusinessTask(new WSBusinessTxTask<List<WSValueObject>>() {
      @Override
      public List<WSValueObject> execute() throws WSBusinessException, WSDaoException {
        List<WSValueObject> list = new ArrayList<WSValueObject>();
        Iterator<? extends WSValueObject> iter = listInternal(logika, null, false, offset, limit);
        while (iter.hasNext()) list.add(iter.next());
        return list;
      }
    });
  }

  protected WSFilterGroups getFilterGroupsInternal(RequestArgs requestArgs, Map<String, String> quickFilters) throws WSBusinessException {
    WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());
    WSFilterGroups groups = logika.createPreparedFilters();
    for (WSFilterGroup<?> group : groups.getAll()) {
      // Every group is reset first, so a group missing from the quick filters, or given an empty
      // value, ends with nothing selected.
      group.setSelectedItem(null);
      if (quickFilters != null) {
        if (quickFilters.containsKey(group.getName())) {
          String filterValue = quickFilters.get(group.getName());
          if (filterValue != null && !filterValue.isEmpty()) {
            // The value is looked up as an item of the group; a value the group does not know
            // leaves the selection at whatever getItem returns.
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

  @Override
  public XmlExporter getExporter(RequestArgs requestArgs) throws WSBusinessException {
    WSValueObjectBL logika = getVoBL(requestArgs.getRequestContext());
    // A new exporter is created on every call for this evidence's form, so changes made to one
    // exporter do not carry over to the next call.
    XmlExporter exporter = ExporterFactory.createXmlExporter(logika.getFormInfo().getId(), logika.getProject(), null);
    return exporter;
  }
}
