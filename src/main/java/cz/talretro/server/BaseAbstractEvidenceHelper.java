/*
 * Shared base for per-form helpers that connect request handling to the business layer. It lazily
 * builds one WSBaseService per helper from the company project, then hands out the master BL and
 * the BL for this helper's form. Report methods look up descriptors, convert them to API
 * descriptors, choose a report by name, by default or by first match, and export PDF or XLS,
 * optionally attaching ISDOC and signing with a server certificate. Every workflow method binds
 * baseService to ActivitiBaseServices for the call and clears it in finally; commands that change
 * tasks or processes run inside a TransactionalProcess. Smaller helpers supply year, month and
 * quarter choices, SMTP checks, default e-mail text and file names.
 */
package cz.talretro.server;

import cz.talretro.WSProject;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.DataType;
import cz.talretro.api.DocumentReport;
import cz.talretro.api.FileResult;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ReportDescriptor;
import cz.talretro.api.ReportParameters;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.RequestContextProvider;
import cz.talretro.api.SimpleValue;
import cz.talretro.api.SmtpConf;
import cz.talretro.api.UserContext;
import cz.talretro.api.WSNamedFilterDescriptor;
import cz.talretro.api.WorkflowDescriptor;
import cz.talretro.config.SmtpServerSettingHelper;
import cz.talretro.config.WSBundle;
import cz.talretro.config.WSConfig;
import cz.talretro.config.WSDbSettingHelper;
import cz.talretro.config.WSLocale;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.dao.query.IOrder;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.reports.PdfSigner;
import cz.talretro.reports.impl.WSReportDescriptor;
import cz.talretro.reports.impl.WSReportImpl;
import cz.talretro.service.UctoProject;
import cz.talretro.service.UnsupportedOutputFormatException;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSBusinessRTException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.WorkflowManager;
import cz.talretro.service.activiti.ActivitiBaseServices;
import cz.talretro.service.adr.impl.StatBLImpl;
import cz.talretro.service.dok.impl.IsDocHelper;
import cz.talretro.service.impl.TransactionalProcess;
import cz.talretro.service.impl.TxAction;
import cz.talretro.service.impl.WSReportAdapterImpl;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.impl.WSViewBLImpl;
import cz.talretro.service.importer.ImportUctoProject;
import cz.talretro.service.importer.NastaveniProvider;
import cz.talretro.service.w.impl.ActDefiniceBLImpl;
import cz.talretro.service.w.impl.CertificateHelper;
import cz.talretro.service.w.impl.OsCertBLImpl;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSFormatUtil;
import cz.talretro.util.WSRunnableTask;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSUtils;
import cz.talretro.util.WSValidationUtil;
import cz.talretro.vo.WSEmailable;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.AdrUdalostAbstract;
import cz.talretro.vo.adr.Stat;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.w.ActDefinice;
import cz.talretro.vo.w.OsCert;
import cz.talretro.vo.w.Uzivatel;

import java.time.LocalDate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.activiti.engine.ActivitiObjectNotFoundException;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spolecne funkce pro helpery evidenci.
 */
public abstract class BaseAbstractEvidenceHelper implements RequestContextProvider {

    private static final Logger LOG = LoggerFactory.getLogger(BaseAbstractEvidenceHelper.class);

    /**
     * Row limit for reports whose preselected count is unset or "1"; prepareReportGeneration
     * throws a localized WSBusinessException when the row list is longer than this.
     */
    protected static final int MAX_VO_PER_REPORT = Integer.MAX_VALUE;

    /**
     * Keyed by date and lives as long as this helper; it is handed to the NastaveniProvider of a
     * cloned ImportUctoProject, so every BL from the same baseService shares one cache.
     */
    private final Map<LocalDate, Nastaveni> nastaveniCache = new HashMap<>();
    protected final CompanyContextImpl companyContext;
    /**
     * Form id served by this helper; getVoBL asks the master BL for it, and it is the first
     * argument of the lazily built WSBaseService.
     */
    protected final int formId;
    /**
     * Null until the first getBaseVoBL call or until setBaseService injects one; the workflow and
     * report code reads this field directly, so it must be set before those calls use it.
     */
    protected WSBaseService baseService;

    public BaseAbstractEvidenceHelper(CompanyContextImpl companyContext, int formId) {
        this.companyContext = companyContext;
        this.formId = formId;
    }

    public final int getFormId() {
        return formId;
    }

    /**
     * Only view BLs need a parameter finalisation step; other BL types pass through untouched.
     * Both getVoBL and getBaseVoBL run it on every call.
     */
    private void finalizeBlParameters(WSValueObjectBL bl) {
        if (bl instanceof WSViewBLImpl)
            ((WSViewBLImpl)bl).finalizeParameters();
    }

    /**
     * Returns BL for the form of this helper, obtained from the master BL.
     */
    public WSValueObjectBL getVoBL(RequestContext requestContext) {
        LOG.debug("getVoBL(requestContext={})", requestContext);

        // getBaseVoBL runs first so that baseService exists; the form BL is then taken from the
        // master BL and finalised again on each call, not only on first creation.
        WSValueObjectBL bl = getBaseVoBL(requestContext).getVoBL(formId);
        finalizeBlParameters(bl);

        return bl;
    }

    /**
     * Returns project of {@link #getVoBL(RequestContext)}.
     */
    public WSProject getProject(RequestContext requestContext) {
        // Goes through getVoBL, so it also creates baseService on first use; the workflow methods
        // call this before ActivitiBaseServices.setCurrent and depend on that side effect to bind
        // a non-null service.
        return getVoBL(requestContext).getProject();
    }

    /**
     * Returns the master BL of baseService, creating the service once per helper. After the first
     * call, a later requestContext no longer affects which project is used.
     */
    private WSValueObjectBL getBaseVoBL(RequestContext requestContext) {
        LOG.debug("getBaseVoBL(requestContext={})", requestContext);

        // Lazy creation: only the first call reads the project from companyContext with the
        // caller's UserContext.
        if (baseService == null) {
            WSProject project = companyContext.getProject(requestContext.getUserContext());
            // An import project is cloned before its NastaveniProvider is replaced, so the project
            // held by companyContext keeps its own provider and only this helper's copy reads from
            // nastaveniCache.
            if (project instanceof ImportUctoProject) {
                project = ((ImportUctoProject) project).clone();
                ((ImportUctoProject) project).setNastaveniProvider(new NastaveniProvider(nastaveniCache));
            }
            baseService = new WSBaseService(formId, null, project);
            // Registers the new service with the request context when it is the RequestContextImpl
            // implementation; other RequestContext types are not told about it.
            if (requestContext instanceof RequestContextImpl) {
                ((RequestContextImpl)requestContext).addService(baseService);
            }
            LOG.debug("this.baseService initialized: {}", baseService);
        }

        WSValueObjectBL bl = baseService.getMasterVoBL();
        finalizeBlParameters(bl);

        LOG.debug("getBaseVoBL returns: {}", bl);
        return bl;
    }

    /**
     * Injecting a service skips the lazy creation in getBaseVoBL, including the project cloning
     * and the registration with the request context.
     */
    public void setBaseService(WSBaseService baseService) {
        this.baseService = baseService;
    }


    /**
     * Builds a fresh RequestContextImpl for each call, which is the context type that getBaseVoBL
     * registers the new service with.
     */
    @Override
    public RequestContext getRequestContext(UserContext userContext) {
        return new RequestContextImpl(userContext);
    }

    /**
     * Vraci vychozi report.
     *
     * @param requestContext Kontekst dotazu.
     * @return Vraci vychozi report.
     */
    public ReportDescriptor getDefaultReport(RequestContext requestContext) {
        LOG.debug("getDefaultReport(requestContext={})", requestContext);

        // The report BL is built fresh for each call, with the user's language, and finds the
        // form's default descriptor among the reports for its project.
        WSValueObjectBL bl = getReportsVoBL(requestContext);
        try {
            WSReportImpl reportBl = new cz.talretro.reports.impl.WSReportImpl();
            reportBl.setDataBL(bl);
            reportBl.setLocaleCode(requestContext.getUserContext().getLangCode());
            WSReportDescriptor rd = reportBl.getDefaultReportForForm(bl.getFormInfo(), bl.getProject());
            // No default report for the form gives null, not an exception; any failure in lookup
            // or conversion is rethrown unchecked.
            if (rd == null) {
                return null;
            }

            return convertReportDescriptor(rd, bl, requestContext);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Vraci vsechny dostupne reporty.
     *
     * @param requestContext Kontekst dotazu.
     * @return Vraci jmena vsech dostupnych reportu.
     */
    public Collection<ReportDescriptor> getReports(RequestContext requestContext) {
        LOG.debug("getReports(requestContext={})", requestContext);

        // Same setup as getDefaultReport, but every descriptor for the form is converted, in the
        // order the report BL returns them; an empty list gives an empty collection.
        WSValueObjectBL bl = getReportsVoBL(requestContext);
        Collection<ReportDescriptor> result = new ArrayList<ReportDescriptor>();
        try {
            WSReportImpl reportBl = new WSReportImpl();
            reportBl.setDataBL(bl);
            reportBl.setLocaleCode(requestContext.getUserContext().getLangCode());

            for (WSReportDescriptor rd : reportBl.getReportsForForm(bl.getFormInfo(), bl.getProject())) {
                ReportDescriptor report = convertReportDescriptor(rd, bl, requestContext);
                result.add(report);
            }

            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hook for subclasses that read reports from a BL other than the form's own; the base version
     * returns the form BL.
     */
    protected WSValueObjectBL getReportsVoBL(RequestContext requestContext) {
        return getVoBL(requestContext);
    }

    /**
     * The BL's report adapter is pointed at rd and given a bundle for the user's language and the
     * BL's legislation country before any title or description is read, so localized texts and
     * translation keys belong to this descriptor.
     */
    protected ReportDescriptor convertReportDescriptor(WSReportDescriptor rd, WSValueObjectBL bl, RequestContext requestContext) {
        WSReportAdapterImpl adapter = (WSReportAdapterImpl) bl.getReportAdapter();
        adapter.setReportDescriptor(rd);
        adapter.setBundle(WSBundle.getBundle(requestContext.getUserContext().getLangCode(),
                bl.getCurrentLegislationCountryCode()));
        String localizedName = adapter.getReportTitle(true);
        String localizedNameTranslationKey = adapter.getReportTitleTranslationKey(true);
        String localizedDescription = adapter.getReportDescription(true);
        String localizedDescriptionTranslationKey = adapter.getReportDescriptionTranslationKey(true);

        // Turns the adapter's locale map into locale-name strings sorted by key; LinkedHashMap
        // keeps that sorted order, and the merge function keeps the first value if two keys ever
        // clash.
        Map<String, String> languages = adapter.getAllLocales(rd).entrySet().stream()
                .map(e -> new AbstractMap.SimpleEntry<>(e.getKey(), ((WSLocale) e.getValue()).toString()))
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue,
                        (e1, e2) -> e1, LinkedHashMap::new));

        return ApiHelper.createReportDescriptor(rd.getReportIdForURL(), localizedName, localizedNameTranslationKey,
                localizedDescription, localizedDescriptionTranslationKey, rd.isDefault(), rd.getPredvybranyPocet(),
                rd.isRozsiritelna(), rd.isSumovana(), rd.getDescription(), rd.getSumKod(), rd.getReportCode(),
                rd.getNameForAutoTiskNormalized(), rd.getStatCodes(), languages);
    }

    /**
     * Vraci jmena workflows pro danou tabulku.
     *
     * @param requestContext Kontekst dotazu.
     * @return Navratove jmena workflows.
     */
    public Collection<WorkflowDescriptor> getWorkflows(RequestContext requestContext) {
        LOG.debug("getWorkflows(requestContext={})", requestContext);

        WSValueObjectBL bl = getVoBL(requestContext);
        Collection<WorkflowDescriptor> result = new ArrayList<WorkflowDescriptor>();

        // getVoBL at the line above has already created baseService, so the binding below receives
        // the same service the BLs use.
        WorkflowManager wf = ((UctoProject) getProject(requestContext)).getWorkflowManager();

        ActivitiBaseServices.setCurrent(baseService);
        try {
            // The BL with id 1102 is cast to ActDefiniceBLImpl and lists the definitions stored
            // for this form's id; each one is matched to an engine process definition by its code.
            ActDefiniceBLImpl wfbl = (ActDefiniceBLImpl) bl.getVoBL(1102);
            for (ActDefinice actDefinice : wfbl.readTO(bl.getFormInfo().getId())) {
                try {
                    ProcessDefinition pd = wf.getProcessEngine(baseService)
                            .getRepositoryService().getProcessDefinition(actDefinice.getKod());
                    WorkflowDescriptor workflow = new WorkflowDescriptor(pd.getId(), actDefinice.getKod(), actDefinice.getNazev(), pd.getVersion(),
                            pd.getDiagramResourceName(), pd.getDeploymentId(), pd.hasStartFormKey());
                    result.add(workflow);
                } catch (ActivitiObjectNotFoundException e) {
                    LOG.error("Could not produce correct report.", e);
                    // A definition the engine does not know still appears, with empty id,
                    // deployment and diagram, version 0 and no start form, so the list mirrors
                    // every stored definition.
                    WorkflowDescriptor workflow = new WorkflowDescriptor("", actDefinice.getKod(), actDefinice.getNazev(), 0, "", "", false);
                    result.add(workflow);
                }
            }
        } catch (WSDaoException e) {
            throw new RuntimeException(e);
        } finally {
            ActivitiBaseServices.clear();
        }

        return result;
    }

    /**
     * Ziskani vychozich (definovanych) filtru pro konkretni tabulky.
     *
     * @param requestContext Kontekst dotazu.
     * @return Povolene filtry.
     * @throws WSBusinessException Vyskytla se obchodni chyba.
     */
    public Collection<WSNamedFilterDescriptor> getNamedFilters(RequestContext requestContext)
            throws WSBusinessException {
        WSValueObjectBL bl = getVoBL(requestContext);
        return bl.getNamedFilters();
    }

    /**
     * Checks the project privilege for the formId argument, which can differ from this helper's
     * own form; without read rights a localized WSAccessDeniedException is thrown.
     */
    protected void assertReadPrivilege(int formId, RequestArgs requestArgs) throws WSAccessDeniedException {
        WSValueObjectBL voBL = getVoBL(requestArgs.getRequestContext());
        UctoProject project = (UctoProject) voBL.getProject();

        if (!project.hasReadPrivilege(formId)) {
            throw new WSAccessDeniedException(voBL.getMessage("akcePristupOdepren", "K této akci nemáte přístup."));
        }
    }

    /**
     * Finds the Activiti task referenced by the given event.
     *
     * @param wf  Workflow manager.
     * @param udalost Some adr:*UdalostAbstract.
     * @return Task.
     * @throws WSObjectNotFoundException Thrown when task is not found.
     */
    private Task findTask(WorkflowManager wf, Object udalost) throws WSObjectNotFoundException {
        // The event must be an AdrUdalostAbstract, or the cast throws ClassCastException; its
        // stored task id drives a single-result query on the engine bound to baseService.
        LOG.debug("findTask(wf={}, udalost={})", wf, udalost);

        AdrUdalostAbstract adrUdalost = (AdrUdalostAbstract) udalost;

        Task task = wf.getProcessEngine(baseService)
                .getTaskService()
                .createTaskQuery()
                .taskId(adrUdalost.getActRuTask())
                .singleResult();
        // A missing task is reported with the event's id, which is cast to Integer here.
        if (task == null) {
            throw new WSObjectNotFoundException((Integer)adrUdalost.getId(), null, "taskNotFound", "Task not found");
        }
        return task;
    }

    /**
     * Komentar k workflow tasku.
     *
     * @param requestContext Kontekst dotazu.
     * @param object      Moznost udalosti, nad kterou by se mel command spustit.
     * @param message     Zprava.
     */
    public void workflowAddCommentToTask(RequestContext requestContext,
            final Object object,
            final String message) {
        LOG.debug("workflowAddCommentToTask(requestContext={}, object, message={})", requestContext, message);

        // getProject creates baseService if needed, so setCurrent below binds a non-null service;
        // the binding is cleared in finally even when the transaction fails.
        final WorkflowManager wf = ((UctoProject) getProject(requestContext)).getWorkflowManager();
        ActivitiBaseServices.setCurrent(baseService);
        try {
            // Task lookup and comment run in one TransactionalProcess on the master BL; a checked
            // WSBusinessException leaving it is rethrown as the unchecked WSBusinessRTException.
            new TransactionalProcess((WSValueObjectBLImpl)baseService.getMasterVoBL()).process(new TxAction() {
                public void exec() throws WSBusinessException, TransactionalProcess.Rollback {
                    Task task = findTask(wf, object);
                    wf.commentTask(baseService, task, message);
                }
            });
        } catch (WSBusinessException e) {
            throw new WSBusinessRTException(e);
        } finally {
            ActivitiBaseServices.clear();
        }
    }

    /**
     * Prevzeti workflow tasks.
     *
     * @param requestContext Kontekst dotazu.
     * @param object      Moznost udalosti, nad kterou by se mel command spustit.
     */
    public void workflowClaimTask(RequestContext requestContext,
            final Object object) {
        workflowClaimingTask(requestContext, object, true);
    }

    /**
     * Uvolneni workflow tasks.
     *
     * @param requestContext Kontekst dotazu.
     * @param object      Moznost udalosti, nad kterou by se mel command spustit.
     */
    public void workflowUnclaimTask(RequestContext requestContext,
            final Object object) {
        workflowClaimingTask(requestContext, object, false);
    }

    /**
     * Shared body of claim and unclaim: the flag chooses between claimTask and unclaimTask after
     * the task is found inside the same transaction.
     */
    private void workflowClaimingTask(RequestContext requestContext,
            final Object object, final boolean claim) {
        LOG.debug("workflowClaimingTask(requestContext={}, object, claim={})", requestContext, claim);

        final WorkflowManager wf = ((UctoProject) getProject(requestContext)).getWorkflowManager();
        ActivitiBaseServices.setCurrent(baseService);
        try {
            new TransactionalProcess((WSValueObjectBLImpl)baseService.getMasterVoBL()).process(new TxAction() {
                public void exec() throws WSBusinessException, TransactionalProcess.Rollback {
                    Task task = findTask(wf, object);
                    if (claim) {
                        wf.claimTask(baseService, task);
                    } else {
                        wf.unclaimTask(baseService, task);
                    }
                }
            });
        } catch (WSBusinessException e) {
            throw new WSBusinessRTException(e);
        } finally {
            ActivitiBaseServices.clear();
        }
    }

    /**
     * Prirazeni tasku.
     *
     * @param requestContext Kontekst dotazu.
     * @param object      Moznost udalosti, nad kterou by se mel command spustit.
     * @param username    Uzivatelske jmeno.
     */
    public void workflowAssignTask(RequestContext requestContext,
            final Object object, final String username) {
        LOG.debug("workflowAssignTask(requestContext, object, username={})", requestContext, username);

        // Same pattern as the other task commands: project first, then bind baseService, find the
        // task and assign it to username inside one transaction, then clear the binding.
        final WorkflowManager wf = ((UctoProject) getProject(requestContext)).getWorkflowManager();

        ActivitiBaseServices.setCurrent(baseService);
        try {
            new TransactionalProcess((WSValueObjectBLImpl)baseService.getMasterVoBL()).process(new TxAction() {
                public void exec() throws WSBusinessException, TransactionalProcess.Rollback {
                    Task task = findTask(wf, object);
                    wf.assignTask(baseService, task, username);
                }
            });
        } catch (WSBusinessException e) {
            throw new WSBusinessRTException(e);
        } finally {
            ActivitiBaseServices.clear();
        }
    }

    /**
     * Dokonceni workflow tasks.
     *
     * @param requestContext Kontekst dotazu.
     * @param object      Moznost udalosti, nad kterou by se mel command spustit.
     * @param variables   Variables.
     */
    public void workflowCompleteTask(RequestContext requestContext,
            final Object object,
            final Map<String, Object> variables) {
        LOG.debug("workflowCompleteTask(requestContext={}, object, variables={})", requestContext, variables);

        // Variables go to the workflow manager unchanged together with the task found from the
        // event.
        final WorkflowManager wf = ((UctoProject) getProject(requestContext)).getWorkflowManager();

        ActivitiBaseServices.setCurrent(baseService);
        try {
            new TransactionalProcess((WSValueObjectBLImpl)baseService.getMasterVoBL()).process(new TxAction() {
                public void exec() throws WSBusinessException, TransactionalProcess.Rollback {
                    Task task = findTask(wf, object);
                    wf.completeTask(baseService, task, variables);
                }
            });
        } catch (WSBusinessException e) {
            throw new WSBusinessRTException(e);
        } finally {
            ActivitiBaseServices.clear();
        }
    }

    /**
     * Predam signal do workflow.
     *
     * @param requestContext Kontekst dotazu.
     * @param object      Moznost udalosti, nad kterou by se mel command spustit.
     * @param signalId    ID signalu.
     * @param variables   Variables.
     */
    public void workflowSignal(RequestContext requestContext,
            final Object object,
            final String signalId,
            final Map<String, Object> variables) {
        LOG.debug("workflowSignal(requestContext={}, object={}, signalId={}, variables={})",
                new Object[]{requestContext, object, signalId, variables});

        // Unlike the task commands, no task is looked up; the object is cast to WSValueObject and
        // passed with the master BL to signalProcess.
        final WorkflowManager wf = ((UctoProject) getProject(requestContext)).getWorkflowManager();
        ActivitiBaseServices.setCurrent(baseService);
        try {
            new TransactionalProcess((WSValueObjectBLImpl)baseService.getMasterVoBL()).process(new TxAction() {
                public void exec() throws WSBusinessException, TransactionalProcess.Rollback {
                    wf.signalProcess(baseService, signalId, baseService.getMasterVoBL(), (WSValueObject) object, variables);
                }
            });
        } catch (WSBusinessException e) {
            throw new WSBusinessRTException(e);
        } finally {
            ActivitiBaseServices.clear();
        }
    }

    /**
     * Predam message do workflow.
     *
     * @param requestContext Kontekst dotazu.
     * @param object      Moznost udalosti, nad kterou by se mel command spustit.
     * @param messageId   ID message.
     * @param variables   Variables.
     */
    public void workflowMessage(RequestContext requestContext,
            final Object object,
            final String messageId,
            final Map<String, Object> variables) {
        LOG.debug("workflowMessage(requestContext={}, object={}, messageId={}, variables={})",
                new Object[]{requestContext, object, messageId, variables});

        // Mirrors workflowSignal, but the id is handed to messageProcess.
        final WorkflowManager wf = ((UctoProject) getProject(requestContext)).getWorkflowManager();
        ActivitiBaseServices.setCurrent(baseService);
        try {
            new TransactionalProcess((WSValueObjectBLImpl)baseService.getMasterVoBL()).process(new TxAction() {
                public void exec() throws WSBusinessException, TransactionalProcess.Rollback {
                    wf.messageProcess(baseService, messageId, baseService.getMasterVoBL(), (WSValueObject) object, variables);
                }
            });
        } catch (WSBusinessException e) {
            throw new WSBusinessRTException(e);
        } finally {
            ActivitiBaseServices.clear();
        }
    }

    /**
     * Spusti workflow.
     *
     * @param requestContext Kontekst dotazu.
     * @param object      Moznost udalosti, nad kterou by se mel command spustit.
     * @param processId   ID procesu.
     * @param variables   Variables.
     */
    public void startWorkflow(RequestContext requestContext,
            Object object,
            final String processId,
            final Map<String, Object> variables) {
        LOG.debug("startWorkflow(requestContext={}, object={}, processId={}, variables={})",
                new Object[]{requestContext, object, processId, variables});

        // baseService is created here, so the later getProject call and setCurrent see the same
        // service.
        final WSValueObjectBL bl = getBaseVoBL(requestContext);
        final WorkflowManager wf = ((UctoProject) getProject(requestContext)).getWorkflowManager();

        ActivitiBaseServices.setCurrent(baseService);
        try {
            ActDefiniceBLImpl wfbl = (ActDefiniceBLImpl) bl.getVoBL(1102);
            // The definition is checked by code before any transaction starts; an unknown code
            // ends as an unchecked exception for the caller without starting a process.
            final ActDefinice def = (ActDefinice) wfbl.findByCode(processId);

            if (def == null) {
                throw new WSObjectNotFoundException(processId, ActDefinice.class.getName(),
                        "procesDefinitionNotFound", "Process definition not found");
            }

            final WSValueObject obj = (WSValueObject) object;
            new TransactionalProcess((WSValueObjectBLImpl)baseService.getMasterVoBL()).process(new TxAction() {
                public void exec() throws WSBusinessException, TransactionalProcess.Rollback {
                    ProcessInstance pi = wf.startProcess(baseService, processId, bl, obj, variables);
                    // A start that yields no ProcessInstance is reported with the same not-found
                    // error as a missing definition.
                    if (pi == null) {
                        throw new WSObjectNotFoundException(processId, ActDefinice.class.getName(),
                                "procesDefinitionNotFound", "Process definition not found");
                    }
                }
            });
        } catch (WSBusinessException e) {
            throw new WSBusinessRTException(e);
        } finally {
            ActivitiBaseServices.clear();
        }
    }

    /**
     * Jsou k dispozici workflows.
     *
     * @param requestContext Kontekst dotazu.
     * @return True, jsou-li k dispozici workflows.
     */
    public boolean getHasWorkflows(RequestContext requestContext) {
        LOG.debug("getHasWorkflows(requestContext={})", requestContext);

        // True when at least one definition is stored for this form's id; the count comes from the
        // BL with id 1102, read while baseService is bound.
        WSValueObjectBL bl = getBaseVoBL(requestContext);

        ActivitiBaseServices.setCurrent(baseService);
        try {
            ActDefiniceBLImpl wfbl = (ActDefiniceBLImpl) bl.getVoBL(1102);
            int cnt = wfbl.readRowCount(bl.getFormInfo().getId());

            return cnt > 0;
        } catch (WSDaoException e) {
            throw new RuntimeException(e);
        } finally {
            ActivitiBaseServices.clear();
        }
    }

    /**
     * Vygeneruje PDF s vychozim sestavu.
     */
    public DocumentReport getDefaultReportPdfWithAllData(WSValueObjectBL voBL, Locale locale) throws WSBusinessException {
        LOG.debug("getDefaultReportPdfWithAllData(voBL={}, locale={})", voBL, locale);

        // Uses the language of the given locale, not the request's user context, and exports every
        // row returned by readAll on the passed BL.
        cz.talretro.reports.impl.WSReportImpl reportBL = new cz.talretro.reports.impl.WSReportImpl();
        reportBL.setLocaleCode(locale.getLanguage());
        reportBL.setDataBL(voBL);
        WSReportDescriptor report = null;
        try {
            reportBL.setData(voBL.readAll());
            report = reportBL.getDefaultReportForForm(voBL.getFormInfo(), voBL.getProject());
            if (report == null) {
                String errMsg = voBL.getMessage("reportNotFound",
                        "Pro %p neexistuje výchozí report.", voBL.getFormInfo().getCode());
                throw new WSBusinessException(errMsg);
            }
            return reportBL.exportToPdf(report);
        } catch (Exception e) {
            // A WSBusinessException, including the missing-default one above, is rethrown as is;
            // any other exception is wrapped once.
            if (e instanceof WSBusinessException) {
                throw (WSBusinessException) e;
            } else {
                throw new WSBusinessException(e);
            }
        }
    }

    /**
     * Rozsah let nad nimiz se dane VO vytvari
     *
     * @param requestContext Kontekst dotazu.
     */
    public List<SimpleValue> roky(RequestContext requestContext) {
        LOG.debug("roky(requestContext={})", requestContext);

        // Years from every accounting period, in the order the project returns periods; the set
        // drops years shared by several periods. A period from 2022-07-01 to 2023-06-30 adds 2022
        // and 2023, and a following calendar-year period adds only 2024.
        WSValueObjectBL bl = getVoBL(requestContext);
        UctoProject project = (UctoProject) bl.getProject();
        List<UcetniObdobi> allUcetniObdobi = project.getAllUcetniObdobi();
        LinkedHashSet<SimpleValue> roky = new LinkedHashSet<SimpleValue>();
        for (UcetniObdobi ucetniObdobi : allUcetniObdobi) {
            Calendar platiOd = ucetniObdobi.getPlatiOdData();
            Calendar platiDo = ucetniObdobi.getPlatiDoData();
            // Any period without both bounds stops the whole list with NullPointerException.
            if (platiOd == null || platiDo == null) {
                throw new NullPointerException("Platnost ucetniho obdobi nesmi byt null.");
            }
            int rokOd = platiOd.get(Calendar.YEAR);
            int rokDo = platiDo.get(Calendar.YEAR);
            for (int rok = rokOd; rok <= rokDo; rok++) {
                roky.add(new SimpleValue(rok, ""+rok));
            }
        }
        return new ArrayList<SimpleValue>(roky);
    }

    /**
     * Vychozi rok
     *
     * @param requestContext Kontekst dotazu.
     */
    public Integer vychoziRok(RequestContext requestContext) {
        WSValueObjectBL bl = getVoBL(requestContext);
        UctoProject project = (UctoProject) bl.getProject();
        // Year of the end date of the project's current accounting period, so a period ending in
        // 2024 gives 2024.
        return project.getUcetniObdobi().getPlatiDoData().get(Calendar.YEAR);
    }

    /**
     * Seznam vsech mesicu
     */
    public List<SimpleValue> mesice(RequestContext requestContext) {
        List<SimpleValue> result = new ArrayList<SimpleValue>();
        // Values are 1 to 12, labelled from the bundle's month names by index i-1; the array needs
        // at least twelve entries.
        String[] mesice = getVoBL(requestContext).getBundle().getMonths();
        for (int i = 1; i <= 12; i++) {
            result.add(new SimpleValue(i, mesice[i-1]));
        }
        return result;
    }

    /**
     * Ctvrtleti
     */
    public List<SimpleValue> ctvrtleti(RequestContext requestContext) {
        List<SimpleValue> result = new ArrayList<SimpleValue>();
        for (int i = 1; i <= 4; i++) {
            // Values are "Q1" to "Q4"; each label is read from the bundle under "filter" + i +
            // "ctvrtleti", and getVoBL runs on each pass.
            String msg = getVoBL(requestContext).getBundle().getTitle(6, "filter" + i + "ctvrtleti", true);
            result.add(new SimpleValue("Q" + i, msg));
        }
        return result;
    }

    /**
     * Vychozi ctvrtleti
     */
    public String vychoziCtvrtleti() {
        Calendar kalendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so three months share each quarter: August gives 7,
        // floor(7 / 3) + 1 = 3, so "Q3"; December gives 11, so "Q4".
        double month = kalendar.get(Calendar.MONTH);
        return "Q" + ((int)Math.floor(month / 3) + 1);
    }

    /**
     * Vychozi mesic
     */
    public String vychoziMesic() {
        // Adds one to the zero-based month of WSCalendarUtil's calendar, so January gives "1" and
        // December "12".
        return Integer.toString(WSCalendarUtil.getActualCalendar().get(Calendar.MONTH) + 1);
    }

    public SmtpConf getSmtpConf(RequestArgs requestArgs) {
        // A new settings helper is built on every call from the project of the request's form BL.
        SmtpServerSettingHelper helper =
                new SmtpServerSettingHelper(getProject(requestArgs.getRequestContext()));

        return helper.getSmtpConfSetting();
    }

    protected void validateParametryObdobi(RequestContext requestContext, Integer ctvrtleti, Integer mesic) throws WSBusinessException {
        WSValueObjectBL voBl = getVoBL(requestContext);
        // Null means the parameter was not given and skips its check; 0 or 5 for the quarter and
        // 13 for the month fail with a localized message.
        if (ctvrtleti != null && (ctvrtleti < 1 || ctvrtleti > 4)) {
            throw new WSBusinessException(voBl.getMessage("souhrnneHlaseni.ctvrtletiError",
                    "Zadaný parametr čtvrtletí není v rozmezí povolených hodnot (1 - 4)."));
        }
        if (mesic != null && (mesic < 1 || mesic > 12)) {
            throw new WSBusinessException(voBl.getMessage("souhrnneHlaseni.mesicError", "Zadaný parametr měsíc není v rozmezí povolených hodnot (1 - 12)."));
        }
    }

    /**
     * Non-throwing variant of the SMTP check for callers that only need a yes or no; the reason is
     * logged as a warning.
     */
    public boolean canSendEmail(RequestArgs requestArgs) {
        try {
            checkSmtpConf(requestArgs);
            return true;
        } catch (WSBusinessException e) {
            LOG.warn(e.getMessage());
            return false;
        }
    }

    public void canSendAutoEmail(RequestArgs requestArgs) throws WSBusinessException {
        UctoProject project = (UctoProject) getVoBL(requestArgs.getRequestContext()).getProject();
        // The licence check comes first, so a project without automatic communication gets
        // PaymentRequiredException even when SMTP is configured.
        if (!project.isAutomatickaKomunikaceSupported()) {
            throw new PaymentRequiredException();
        }
        checkSmtpConf(requestArgs);
    }

    private void checkSmtpConf(RequestArgs requestArgs) throws WSBusinessException {
        // A missing SMTP setting, or any failure while reading it, leaves this method as a
        // WSBusinessException.
        try {
            SmtpConf smtpConf = getSmtpConf(requestArgs);
            if (smtpConf == null) {
                throw new WSBusinessException(this.getBaseVoBL(requestArgs.getRequestContext())
                        .getMessage("smtpConfigNotFound", "Nebylo nalezeno nastavení pro SMTP."));
            }
        } catch (Exception e) {
            throw new WSBusinessException(e);
        }
    }

    public String vychoziObsah(WSIdable idable, RequestArgs requestArgs) throws WSBusinessException {
        String body = null;
        // Text the document itself supplies for e-mail wins; a blank or missing text, or an id
        // object that is not WSEmailable, falls back to the localized default body.
        if (idable instanceof WSEmailable) {
            WSEmailable doklad = (WSEmailable) idable;
            body = doklad.getText4Email();
        }
        WSValueObjectBL voBl = getVoBL(requestArgs.getRequestContext());
        if (WSValidationUtil.isBlank(body)) {
            body = voBl.getLabelTitle("mailDefaultBody", "Dobrý den,\n\nv příloze Vám zasíláme slíbený dokument.");
        }
        UctoProject project = (UctoProject) voBl.getProject();
        Uzivatel uzivatel = project.getUzivatel();
        // The current user's title and name are appended directly to the body, with no separator
        // added by this code.
        if (uzivatel != null) {
            body = body + uzivatel.getTitulJmenoPrijmeni();
        }
        return body;
    }

    /**
     * Overload without a country code, so the default-report lookup does not filter by country.
     */
    protected WSReportDescriptor createReportDescriptor(List<? extends WSValueObject> data, WSReportImpl reportBL, WSValueObjectBL  logika, ReportParameters reportParameters) throws WSBusinessException {
        return createReportDescriptor(data, reportBL, logika, reportParameters, null);
    }

    /**
     * Vytvori report descriptor ze zadaneho reportu (jestlize to je nutne) nebo vychoziho reportu.
     *
     * @param data             Data, ktera se maji exportovat.
     * @param reportBL         Report bl.
     * @param logika           Logika.
     * @param reportParameters Parametry vystupu.
     * @param stat             Kod statu pro vyber vychoziho reportu, muze byt null.
     * @return ReportDescriptor pro zadane parametry.
     * @throws WSBusinessException Nastala chyba.
     */
    protected WSReportDescriptor createReportDescriptor(List<? extends WSValueObject> data, WSReportImpl reportBL, WSValueObjectBL logika, ReportParameters reportParameters, String stat) throws WSBusinessException {
        LOG.debug("createReportDescriptor(data, reportBL={}, logika={}, reportParameters={}, stat={})",
                new Object[]{reportBL, logika, reportParameters, stat});

        // Report choice, in order: the name in the parameters, else the code of the descriptor
        // already set on reportBL; a name must match a report of the form; with no name, the
        // form's default report for the country, then the first report of the form, filtered by
        // country when stat is given.
        WSReportDescriptor reportDescriptor = reportBL.getReportDescriptor();
        String reportName = null;
        if (!WSValidationUtil.isBlank(reportParameters.getReportName())) {
            reportName = reportParameters.getReportName();
        } else if (reportDescriptor != null) {
            reportName = reportDescriptor.getReportCode();
        }

        // Looks the name up among the form's reports with findDescriptor, which tries URL id and
        // then report code, both case-insensitive.
        if (reportName != null && !reportName.isEmpty()) {
            try {
                List<WSReportDescriptor> descriptors = reportBL.getReportsForForm(logika.getFormInfoForReports(), logika.getProject());
                reportDescriptor = findDescriptor(reportName, descriptors);
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }

            // A name that matches nothing ends the lookup with an error for the "report-name"
            // parameter instead of falling back to a default.
            if (reportDescriptor == null) {
                throw new UnsupportedParameterValueException("report-name", "Report '" + reportParameters.getReportName() + "' can't be found");
            }
        }

        // Reached only when no name was given; the result can still be null when the form has no
        // reports, which callers must handle.
        if (reportDescriptor == null) {
            try {
                reportDescriptor = reportBL.getDefaultReportForForm(logika.getFormInfoForReports(), logika.getProject(), stat);
                if (reportDescriptor == null) {
                    List<WSReportDescriptor> reports;
                    if (stat != null) {
                        reports = reportBL.getReportsForForm(logika.getFormInfoForReports(), logika.getProject(), Set.of(stat));
                    } else {
                        reports = reportBL.getReportsForForm(logika.getFormInfoForReports(), logika.getProject());
                    }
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

    protected WSReportImpl createReportBl(List<? extends WSValueObject> data, WSValueObjectBL logika, RequestContext requestContext) throws WSBusinessException {
        // A fresh report BL with the user's language; the data is copied into a new list so its
        // wildcard element type fits setData.
        WSReportImpl reportBL = new WSReportImpl();
        reportBL.setDataBL(logika);
        reportBL.setLocaleCode(requestContext.getUserContext().getLangCode());

        List<WSValueObject> list = new ArrayList<>();
        list.addAll(data);

        reportBL.setData(list);

        return reportBL;
    }

    /**
     * Carries what prepareReportGeneration worked out to the export methods, including the BL's
     * sort order saved before preparation so the exports can restore it.
     */
    private static class ReportGenerationContext {
        WSReportImpl reportBL;
        WSReportDescriptor reportDescriptor;
        List<? extends WSValueObject> list;
        IOrder[] originalOrderBy;
    }

    private ReportGenerationContext prepareReportGeneration(WSValueObjectBL logika, Iterator<? extends WSValueObject> data,
                                                            RequestContext requestContext, ReportParameters reportParameters,
                                                            ListParameters listParameters, Long limit, Long offset) throws WSBusinessException {
        // The iterator is read into a list here, and the BL's current order is saved before any
        // report work starts.
        List<? extends WSValueObject> list = WSUtils.iteratorToList(data);
        IOrder[] puvodniOrderBy = logika.getOrder();

        // This first report BL only serves the descriptor lookup; it is replaced below by one that
        // holds the data.
        cz.talretro.reports.impl.WSReportImpl reportBL = new cz.talretro.reports.impl.WSReportImpl();
        reportBL.setLocaleCode(requestContext.getUserContext().getLangCode());
        WSReportDescriptor reportDescriptor = createReportDescriptor(list, reportBL, logika, reportParameters);
        // No descriptor at all, not even a default or first report, is reported as an unsupported
        // output format.
        if (reportDescriptor == null) {
            String msg = logika.getMessage("neexistujeReport", "Neexistuje žádný report.");
            throw new UnsupportedOutputFormatException(msg);
        }

        WSDbSettingHelper helper = logika.getProject().getDbSettingHelper();
        // The master password for the exported file comes from the database setting
        // "preselectedPdfPassword".
        reportDescriptor.setMasterPassword(helper.getValueString("preselectedPdfPassword"));

        // Without an iterator, subclasses may load rows through readDataIfNoDefined, using the
        // chosen descriptor and the list, limit and offset parameters.
        if (data == null) {
            list = readDataIfNoDefined(logika, data, listParameters, limit, offset, list, reportBL, reportDescriptor);
        }

        // A language in the report parameters overrides the user's language for the final report
        // BL only.
        reportBL = createReportBl(list, logika, requestContext);
        if (reportParameters.getReportLang() != null) {
            reportBL.setLocaleCode(reportParameters.getReportLang());
        }

        String predvybranyPocet = reportDescriptor.getPredvybranyPocet();
        // The row check applies only when the descriptor's preselected count is unset or "1"; any
        // other value skips it.
        if (predvybranyPocet == null || "1".equals(predvybranyPocet)) {
            int pocetZaznamu = reportBL.getData().size();
            if (pocetZaznamu > MAX_VO_PER_REPORT) {
                String msg = logika.getMessage("mocZaznamuProReport",
                        "Pokoušíte se exportovat %p záznamů, povolené maximum je ale %p.",
                        String.valueOf(pocetZaznamu),
                        String.valueOf(MAX_VO_PER_REPORT));
                throw new WSBusinessException(msg);
            }
        }

        ReportGenerationContext context = new ReportGenerationContext();
        context.reportBL = reportBL;
        context.reportDescriptor = reportDescriptor;
        context.list = list;
        context.originalOrderBy = puvodniOrderBy;

        return context;
    }

    /**
     * Vygeneruje a vrati PDF export.
     */
    protected DocumentReport doGeneratePdf(WSValueObjectBL logika, Iterator<? extends WSValueObject> data, RequestContext requestContext, ReportParameters reportParameters, ListParameters listParameters,
                                           Long limit, Long offset) throws WSBusinessException {
        LOG.debug("doGeneratePdf(logika={}, data, requestContext={}, reportParameters={}, listParameters={}, limit={}, offset={})",
                new Object[]{logika, requestContext, reportParameters, listParameters, limit, offset});

        ReportGenerationContext context = prepareReportGeneration(logika, data, requestContext, reportParameters,
                listParameters, limit, offset);

        try {
            // podepisovac je null, pokud podpis neni pozadovan
            PdfSigner signer = getPdfSigner(logika, reportParameters);
            // getPdfSigner runs before export, so a missing or ambiguous certificate stops the
            // call before any PDF is built; ISDOC is attached before the final signature, so the
            // signature is made over the bytes that already hold the attachment.
            DocumentReport report = context.reportBL.exportToPdf(context.reportDescriptor);
            report = context.reportBL.attachIsdocIfNeeded(report, this::generateIsdocIfNeeded, signer);
            return signPdfIfNeeded(report, logika, signer);
        } finally {
            // The sort order saved by prepareReportGeneration is put back whether the export
            // succeeds or throws.
            logika.setOrder(context.originalOrderBy);
        }
    }

    protected DocumentReport doGenerateXls(WSValueObjectBL logika, Iterator<? extends WSValueObject> data,
                                           RequestContext requestContext, ReportParameters reportParameters, ListParameters listParameters,
                                           Long limit, Long offset, boolean isXlsx) throws WSBusinessException {
        LOG.debug("doGenerateXls(logika={}, data, requestContext={}, reportParameters={}, listParameters={}, limit={}, offset={}, isXlsx={})",
                new Object[]{logika, requestContext, reportParameters, listParameters, limit, offset, isXlsx});

        ReportGenerationContext context = prepareReportGeneration(logika, data, requestContext, reportParameters,
                listParameters, limit, offset);

        try {
            // isXlsx is passed straight to the exporter to choose the spreadsheet format; the
            // saved order is restored as for PDF.
            return context.reportBL.exportToXls(context.reportDescriptor, isXlsx);
        } finally {
            logika.setOrder(context.originalOrderBy);
        }
    }

    /**
     * Hook for subclasses that read rows themselves when no iterator was given; this base version
     * returns null.
     */
    protected List<? extends WSValueObject> readDataIfNoDefined(WSValueObjectBL logika,
                                                                Iterator<? extends WSValueObject> data,
                                                                ListParameters listParameters, Long limit,
                                                                Long offset,
                                                                List<? extends WSValueObject> list,
                                                                WSReportImpl reportBL,
                                                                WSReportDescriptor reportDescriptor) throws WSBusinessException {
        return null;
    }

    /**
     * Pouze podepise dodane PDF v bytovem poli.
     */
    protected final DocumentReport signPdfIfNeeded(DocumentReport documentReport, WSValueObjectBL voBl, PdfSigner signer) {
        LOG.debug("signPdfIfNeeded(pdfBytes, voBl={}, signer={})", voBl, signer);

        // A null signer means no signing was requested; a signer that returns null bytes leaves
        // the unsigned report, and a signed result keeps the original title.
        if (signer != null) {
            byte[] signedPdfBytes = signer.signPdf(documentReport.getData());
            if (signedPdfBytes != null) { // podepisovani uspesne
                return new DocumentReport(documentReport.getTitle(), signedPdfBytes);
            }
        }
        return documentReport;
    }

    protected byte[] generateIsdocIfNeeded(WSValueObjectBL voBL, WSValueObject vo, PdfSigner signer)
            throws WSBusinessException {
        // Overridable source of ISDOC bytes that doGeneratePdf hands to attachIsdocIfNeeded as a
        // callback.
        return IsDocHelper.getIsdoc(voBL, vo, signer);
    }

    /**
     * Vezme nastaveni exportu, najde odpovidajici certifikat a sestavi helper.
     *
     * @param voBl Value object.
     * @param reportParameters Parametry vystupu.
     * @return Certifikat nebo null, pokud neni treba.
     * @throws WSBusinessException Pokud je vse nastaveno, ale certifikat nelze najit.
     */
    protected PdfSigner getPdfSigner(WSValueObjectBL voBl, ReportParameters reportParameters) throws WSBusinessException {
        LOG.debug("getPdfSigner(voBl={}, reportParameters={})", voBl, reportParameters);

        // The sign parameter is trimmed; missing, blank or "false" means no signing. Other values
        // used below are "single", "true" and "if-possible".
        String reportSign = WSStringUtils.trimToNull(reportParameters.getReportSign());
        if (reportSign == null || "false".equals(reportSign)) {
            return null;
        }

        // The BL with id 1002 is cast to OsCertBLImpl; the filter set on it below keeps only
        // server certificates valid from now on, and later reads on this BL use that filter.
        OsCertBLImpl certBL = (OsCertBLImpl) voBl.getVoBL(1002);

        // jen platne certifikaty ulozene na serveru
        WSFilters.WSFilter filter = WSFilters.and(
                WSFilters.eq("typCertK", "typCert.server"),
                WSFilters.ge("platiDo", Calendar.getInstance())
        );
        certBL.putSecondaryFilter(filter);
        int count = certBL.readRowCount();
        // pokud neni ani jeden, tak je problem
        OsCert cert = null;
        // No valid certificate is an error unless signing is only wanted "if-possible", in which
        // case cert stays null and null is returned below.
        if (count == 0) {
            if (!"if-possible".equals(reportSign)) {
                String msg = WSConfig.getMessageTitle("neniPlatnyCertifikatPdf",
                        "Nemáte naimportován žádný platný certifikát. Nelze vyexportovat podepsané PDF.");
                throw new WSBusinessException(msg);
            }
        }
        // jeden neni problem, jestli je povoleni pokusit se ho nacist
        else if (count == 1 && ("single".equals(reportSign) || "true".equals(reportSign)
                || "if-possible".equals(reportSign))) {
            // Exactly one valid certificate is loaded only for "single", "true" or "if-possible";
            // with one certificate and any other value, the next branch throws.
            cert = (OsCert) certBL.findFirstTO(null);
        }
        // vice musi byt zadano, nebo je potreba nastavit "pokud je to mozne"
        else if (!"if-possible".equals(reportSign)) {
            // Reached with two or more certificates, or one certificate with another sign value;
            // "if-possible" instead falls through with cert null. Example: "true" with two valid
            // certificates throws here.
            String msg = WSConfig.getMessageTitle("viceServerCert",
                    "Je podporována pouze situace, kdy je v databázi uložen jen jeden certifikát.");
            throw new WSBusinessException(msg);
        }

        // mame certifikat nebo zadat ze je nepovinny
        if (cert == null) {
            // A null cert here, for example when findFirstTO found nothing, is an error naming the
            // requested sign value unless it is "if-possible".
            if (!"if-possible".equals(reportSign)) {
                String msg = WSConfig.getMessageTitle("certHelperCertificateNotFound",
                        "Zadaný certifikát %p nebyl v úložišti nalezen.", reportSign);
                throw new WSBusinessException(msg);
            }
            return null;
        }
        // For "if-possible" a failure to build the helper is logged and the PDF stays unsigned;
        // for other values the error reaches the caller.
        if ("if-possible".equals(reportSign)) {
            try {
                return getCertificateHelper(cert, certBL);
            } catch (WSBusinessException e) {
                LOG.info("PDF exported unsigned: {}", e.getMessage());
                return null;
            }
        }
        return getCertificateHelper(cert, certBL);
    }

    protected CertificateHelper getCertificateHelper(OsCert cert, OsCertBLImpl certBL) throws WSBusinessException {
        // Only server-stored certificates can be used; the password of the logged-in user from
        // PreferredAuthenticator is then given to the certificate BL.
        if (!"typCert.server".equals(cert.getTypCertK())) {
            String msg = WSConfig.getMessageTitle("neniServerCert",
                    "Lze použít pouze certifikát uložený na serveru.");
            throw new WSBusinessException(msg);
        }

        // heslo prihlaseneho uzivatele
        String heslo = PreferredAuthenticator.get().getPassword();

        try {
            // Any failure inside the certificate BL becomes a WSBusinessException with a
            // database-error message, keeping the cause.
            return certBL.getCertificateHelper(cert, heslo);
        } catch (Exception e) {
            String msg = WSConfig.getMessageTitle("osCertESQLChybaPriCert",
                    "Nastala chyba databáze při práci s certifikátem.");
            throw new WSBusinessException(msg, e);
        }
    }

    protected Stat getStatByKod(String stat, List<String> supportedStaty, WSValueObjectBL voBL) throws WSDaoException {
        // The BL with id 20004 is cast to StatBLImpl and supplies the project whose VAT country
        // codes and legislation country are used below.
        StatBLImpl statBL = (StatBLImpl) voBL.getVoBL(20004);
        UctoProject uctoProject = statBL.getUctoProject();
        String statKod;
        if (stat != null) {
            Set<String> statyDphKody = uctoProject.getStatyDphKody();
            List<String> existsStatyDphKody;
            // Allowed codes are the project's VAT codes, narrowed to supportedStaty when that list
            // is given: supported [A, B] and project {A} allow only A.
            if (supportedStaty != null) {
                existsStatyDphKody = WSUtils.intersection(supportedStaty, statyDphKody);
            } else {
                existsStatyDphKody = new ArrayList<>(statyDphKody);
            }
            // A code outside the allowed set fails with an error for the "stat" parameter that
            // carries the allowed codes.
            if (!existsStatyDphKody.contains(stat)) {
                throw new UnsupportedParameterValueException("stat", existsStatyDphKody);
            }
            statKod = stat;
        } else {
            // Without a code, the project's legislation country is used and the allowed-code check
            // is skipped.
            statKod = uctoProject.getStatLegislativaKod();
        }

        try {
            return (Stat) statBL.findByCode(statKod);
        } catch (WSDaoException e) {
            LOG.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Returns the first descriptor whose URL id matches the name ignoring case; only if none does,
     * the first whose report code matches; null when neither matches.
     */
    protected WSReportDescriptor findDescriptor(String byName, Collection<WSReportDescriptor> inCollection) {
        WSReportDescriptor vybranyDescriptor = null;
        WSReportDescriptor reportDescriptor = null;

        // URL identifikace je case-insensitive
        for (WSReportDescriptor rd : inCollection) {
            if (rd.getReportIdForURL().equalsIgnoreCase(byName)) {
                reportDescriptor = rd;
                vybranyDescriptor = rd;
                break;
            }
        }

        // jinak hledame podle kodu reportu, take case-insensitive
        if (vybranyDescriptor == null) {
            // Second pass, reached only when no URL id matched, so a URL id match beats an earlier
            // descriptor with the same report code.
            for (WSReportDescriptor rd : inCollection) {
                if (rd.getReportCode().equalsIgnoreCase(byName)) {
                    reportDescriptor = rd;
                    vybranyDescriptor = rd;
                    break;
                }
            }
        }
        return reportDescriptor;
    }

    protected void processAndLogExceptions(WSRunnableTask task) {
        // Runs the task on its own new single-thread executor and returns at once; the caller gets
        // no result and no exception.
        ExecutorService service = Executors.newSingleThreadExecutor();
        // Once the task finishes, both an exception thrown out of it and any throwable it reports
        // through getThrowable are logged, then the executor is shut down so its thread can end.
        CompletableFuture.runAsync(task, service).whenComplete((unused, t) -> {
            if (t != null) {
                LOG.error(t.getMessage(), t);
            }
            Throwable throwable = task.getThrowable();
            if (throwable != null) {
                LOG.error(throwable.getMessage(), throwable);
            }
            service.shutdown();
        });
    }

    protected FileResult getFileResult(DocumentReport report, DataType dataType) {
        // Inline download with no suffix.
        return getFileResult(report, null, dataType, FileResult.DispositionType.INLINE);
    }

    protected FileResult getFileResult(DocumentReport report, String suffix, DataType dataType, FileResult.DispositionType dispositionType) {
        // Characters that are not letters or digits become underscores, and runs of underscores
        // collapse to one, so "Invoice 2/24" becomes "Invoice_2_24".
        String name = WSFormatUtil.replaceNonLetterOrDigitsCharsWithChar(report.getTitle(), '_');
        name = name.replaceAll("_+", "_");
        // The cleaned title and the suffix are joined with "-" by joinNotEmpty, then the data
        // type's file suffix is appended, so suffix "copy" gives "Invoice_2_24-copy" followed by
        // that suffix.
        String fileName = WSStringUtils.joinNotEmpty("-", name, suffix) + dataType.getSuffix();
        return new FileResult(fileName, dataType.getContentType(), report.getData(), dispositionType);
    }

    protected FileResult getFileResultXml(byte[] data, WSBundle bundle, String itemName, String suffix) {
        // The title is read from the bundle for itemName with "_attachment", and the XML is
        // offered as an attachment rather than inline.
        String title = bundle.getTitle(9, itemName, "_attachment", true);
        DocumentReport document = new DocumentReport(title, data);
        return getFileResult(document, suffix, DataType.xml, FileResult.DispositionType.ATTACHMENT);
    }
}
