/*
 * Routes one job handed over by JobResource to the matching call on an evidence helper, the
 * company context or the change-log and hook singletons, and writes the result through the job.
 * call picks by method and segment: a job without evidence goes to changes, hooks or company after
 * pointing the thread at the company's database; a POST on a record that no descriptor branch
 * takes goes on to workflow and then to action. Query values come from the inherited
 * QueryParameters helpers, so a missing required one or a wrong form ends the job with 400 before
 * any helper is called. Each method returns null when no route matches.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.ActionDescriptor;
import cz.talretro.api.DetailParameters;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.JavaScriptContentWrapper;
import cz.talretro.api.ListParameters;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.SumaceEvidence;
import cz.talretro.api.UserContext;
import cz.talretro.api.XmlContentWrapper;
import cz.talretro.api.changes.ChangesHelper;
import cz.talretro.api.changes.Hook;
import cz.talretro.api.changes.HookDataFormat;
import cz.talretro.api.changes.HooksHelper;
import cz.talretro.dao.WSHibernateUtil;
import cz.talretro.net.server.http.error.IllegalParameterFormatException;
import cz.talretro.server.CompanyContextImpl;
import cz.talretro.server.ConfigType;
import cz.talretro.server.DashboardPanelEvidenceHelper;
import cz.talretro.server.EvidenceHelper;
import cz.talretro.server.changes.ChangesHelperImpl;
import cz.talretro.server.changes.HooksHelperImpl;
import cz.talretro.service.EvidenceTypeMapping;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.JSONDataWriter;
import cz.talretro.stapler.export.XMLDataWriter;
import cz.talretro.util.WSToXml;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.AdrUdalostAbstract;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Group A of the helpers' jobs (ROUTES.md R3, R4): the descriptors of every evidence
 * ({@code properties}, {@code relations}, {@code reports}, {@code actions}, {@code toolbars},
 * {@code row-count}, {@code empty-item}, {@code sumace}, {@code grouped-sumace}; of a record
 * {@code copy-item}, {@code permissions}, {@code workflows}), {@code POST {id}/{action id}} of
 * the actions without an own URL, the workflow jobs of a record, the company-level jobs of
 * {@link CompanyContextImpl}, the dashboard panels of a user, the change log
 * ({@code /c/{company}/changes[/{segment}]}) and the web hooks
 * ({@code /c/{company}/hooks[/{id}][/{segment}]}).
 */
class RecordJobsResource extends JobResource {

    /**
     * One shared instance serves every request; besides the change-log jobs, hook registration
     * asks it for the current global version when lastVersion is left out.
     */
    private static final ChangesHelper CHANGES = ChangesHelperImpl.INSTANCE;
    private static final HooksHelper HOOKS = HooksHelperImpl.INSTANCE;

    RecordJobsResource(MultivaluedMap<String, String> query) {
        super(query);
    }

    @Override
    Response call(Job job) throws WSBusinessException {
        // A null evidence means a company-level path; the database is set before the ternary, so
        // company jobs run with it set as well.
        if (job.evidence == null) {
            // the change log and the hooks are read by plain JDBC in the database of the thread
            WSHibernateUtil.setCurrentDatabase(job.rc.getCompanyContext().getCompanyId());
            // A path other than changes or hooks goes to company, which itself returns null for a
            // path it does not know.
            return "changes".equals(job.path) ? changes(job) : "hooks".equals(job.path) ? hooks(job) : company(job);
        } else if (!(job.evidence instanceof EvidenceHelper)) {
            // An evidence that is not an EvidenceHelper has none of these jobs.
            return null;
        }
        EvidenceHelper helper = (EvidenceHelper) job.evidence;
        RequestArgs ra = job.ra;
        // Fetched up front but used only by the two sumace branches.
        ListParameters listParameters = job.parameters.getParameter(ListParameters.class);
        // Branch order matters: a test that also checks the helper's type or a record id falls
        // through to the later branches when it fails, and a GET that reaches the end returns
        // null.
        if (job.is("GET", "properties")) {
            DetailParameters detail = job.parameters.getParameter(DetailParameters.class);
            return job.write(items("property", helper.describeItem(ra, detail.getInfo(), detail.getCustomDetail(), false, false)));
        } else if (job.is("GET", "relations")) {
            // A TreeMap, so the relations come out sorted by name; the value is the tag name for a
            // helper evidence and the form id otherwise.
            Map<String, Object> relations = new TreeMap<>();
            for (Map.Entry<String, Evidence> e : helper.getRelations(ra, record(job), false).entrySet()) {
                relations.put(e.getKey(), e.getValue() instanceof EvidenceHelper
                        ? ((EvidenceHelper) e.getValue()).getTagName(ra) : e.getValue().getFormId());
            }
            return job.write(relations);
        } else if (job.is("GET", "reports")) {
            // typTiskDoklK is optional and passed as null when absent.
            return job.write(items("report", helper.getReports(ra, text("typTiskDoklK"))));
        } else if (job.is("GET", "actions")) {
            return job.write(items("action", helper.getActions(ra, record(job))));
        } else if (job.is("GET", "toolbars")) {
            // The second URL is the base URI plus c/ and the company id, e.g. a base ending in
            // /api/ and company demo give .../api/c/demo.
            return job.write(items("toolbar", helper.getCustomButtons(ra, record(job), job.uriInfo.getRequestUri(),
                    job.uriInfo.getBaseUri() + "c/" + job.rc.getCompanyContext().getCompanyId())));
        } else if (job.is("GET", "row-count")) {
            return job.write(helper.getRowCount(ra, job.parameters));
        } else if (job.is("GET", "empty-item")) {
            return job.write(helper.getEmptyItem(ra, job.dataType, job.parameters));
        } else if (job.is("GET", "sumace") && helper instanceof SumaceEvidence) {
            return job.write(items("sumace", ((SumaceEvidence) helper).getSumace(ra, listParameters)));
        } else if (job.is("GET", "grouped-sumace") && helper instanceof SumaceEvidence) {
            // Each list is empty when its parameter is absent, and includeBalances is false unless
            // it is exactly true.
            return job.write(items("sumace", ((SumaceEvidence) helper).getGroupedSumace(ra, listParameters, list("fields"),
                    list("groupBy"), list("orderBy"), list("period"), text("expression"), flag("includeBalances"))));
        } else if (job.is("GET", "copy-item") && job.recordId != null) {
            return job.write(helper.copyItem(ra, job.recordId, job.dataType, job.parameters));
        } else if (job.is("GET", "permissions")) {
            // The record id segment is passed only when the job has a record; the evidence path
            // goes as job.path.
            return job.write(((CompanyContextImpl) job.rc.getCompanyContext()).getPermissions(job.rc.getUserContext(),
                    job.path, job.recordId == null ? null : job.id));
        } else if (job.is("GET", "workflows")) {
            return job.write(items("workflow", helper.getWorkflows(ra)));
        } else if (job.is("GET", "find-dashboard-panels") && helper instanceof DashboardPanelEvidenceHelper) {
            // A missing userIdentifier stops the job with MissingParameterException before the
            // helper is asked.
            return job.writeRecords(helper, ((DashboardPanelEvidenceHelper) helper)
                    .findDashboardPanels(required(text("userIdentifier"), "userIdentifier"), ra));
        } else if ("POST".equals(job.method) && job.recordId != null) {
            return workflow(job, helper);
        }
        return null;
    }

    /**
     * The workflow jobs of a record ({@code POST {id}/start-workflow?processId=},
     * {@code workflow-signal?signalId=}, {@code workflow-message?messageId=}) and of the event of a
     * workflow task ({@code workflow-claim-task}, {@code workflow-unclaim-task},
     * {@code workflow-assign-task?username=}, {@code workflow-complete-task},
     * {@code workflow-add-comment-to-task?message=}); the other query parameters are the process
     * variables. Any other segment is an action of the record.
     */
    private Response workflow(Job job, EvidenceHelper helper) throws WSBusinessException {
        RequestArgs ra = job.ra;
        WSValueObject record = job.record();
        // The task jobs below are taken only when this holds; otherwise their segments fall to
        // action.
        boolean ukol = record instanceof AdrUdalostAbstract;
        if ("start-workflow".equals(job.segment)) {
            // variables leaves out the id parameter itself, e.g. ?processId=p1&amount=5 passes p1
            // and the variables {amount=5}.
            helper.startWorkflow(ra, record, required(text("processId"), "processId"), variables("processId"));
        } else if ("workflow-signal".equals(job.segment)) {
            helper.workflowSignal(ra, record, required(text("signalId"), "signalId"), variables("signalId"));
        } else if ("workflow-message".equals(job.segment)) {
            helper.workflowMessage(ra, record, required(text("messageId"), "messageId"), variables("messageId"));
        } else if (ukol && "workflow-claim-task".equals(job.segment)) {
            helper.workflowClaimTask(ra, record);
        } else if (ukol && "workflow-unclaim-task".equals(job.segment)) {
            helper.workflowUnclaimTask(ra, record);
        } else if (ukol && "workflow-assign-task".equals(job.segment)) {
            helper.workflowAssignTask(ra, record, required(text("username"), "username"));
        } else if (ukol && "workflow-complete-task".equals(job.segment)) {
            // With null nothing is left out, since no parameter name equals null, so every query
            // parameter becomes a variable.
            helper.workflowCompleteTask(ra, record, variables(null));
        } else if (ukol && "workflow-add-comment-to-task".equals(job.segment)) {
            helper.workflowAddCommentToTask(ra, record, required(text("message"), "message"));
        } else {
            // Any other segment, and a task segment on a record that is not an AdrUdalostAbstract,
            // is tried as an action.
            return action(job, helper);
        }
        // The workflow calls give no result, so null is written.
        return job.write(null);
    }

    /**
     * @return the query parameters but {@code except} as process variables
     */
    private Map<String, Object> variables(String except) {
        Map<String, Object> variables = new HashMap<>();
        query.forEach((name, values) -> {
            if (!name.equals(except)) {
                // Only the first value of a repeated parameter is kept, e.g. a=1&a=2 gives a=1.
                variables.put(name, values.get(0));
            }
        });
        return variables;
    }

    /**
     * {@code POST {id}/{action id}}: an action of the record that {@code actions} lists without an
     * own URL, run by {@link EvidenceHelper#processAction}.
     */
    private Response action(Job job, EvidenceHelper helper) throws WSBusinessException {
        // The actions are listed anew for the record, so only an action the record offers now can
        // run; one with its own URL is skipped and the job ends as null.
        for (ActionDescriptor action : helper.getActions(job.ra, job.record())) {
            if (action.id.equals(job.segment) && action.ownUrl == null) {
                return job.write(helper.processAction(job.ra, action.id, job.recordId, job.dataType));
            }
        }
        return null;
    }

    /**
     * The jobs of {@link CompanyContextImpl} under {@code /c/{company}/{segment}}.
     */
    private Response company(Job job) throws WSBusinessException {
        // Company jobs have no id segment, so any id makes the path unknown here.
        if (job.id != null) {
            return null;
        }
        CompanyContextImpl cc = (CompanyContextImpl) job.rc.getCompanyContext();
        UserContext uc = job.rc.getUserContext();
        // Read once for all report jobs; configurable-reports takes it as an optional filter, the
        // others require it.
        String reportId = text("reportId");
        try {
            // The key joins method and path with a space, e.g. GET metadata; the same path with
            // another method hits default and returns null.
            switch (job.method + " " + job.path) {
                case "GET metadata":
                    return job.write(metadata(job, cc, uc));
                case "GET configurable-reports":
                    return job.write(items("report", cc.getConfigurableReports(uc, reportId)));
                case "GET metadata-for-report":
                    return job.write(cc.getMetadataForReport(uc, required(reportId, "reportId")));
                case "GET configuration-for-report":
                    return job.write(cc.getConfigurationForReport(uc, required(reportId, "reportId")));
                case "POST save-configuration-for-report":
                    cc.saveConfigurationForReport(uc, required(reportId, "reportId"), job.body);
                    return job.write(null);
                case "GET localization-for-report":
                    return job.write(cc.getLocalizationForReport(uc, required(reportId, "reportId")));
                case "POST save-localization-for-report":
                    cc.saveLocalizationForReport(uc, required(reportId, "reportId"), job.body);
                    return job.write(null);
                case "GET config":
                    return job.write(cc.getConfig(configType(), uc));
                case "GET dashboards":
                    return job.write(cc.getDashboards());
                default:
                    return null;
            }
        } catch (WSBusinessException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new WSBusinessException(e.getMessage(), e);
        }
    }

    private ConfigType configType() {
        // A missing configType gives 400 as missing; a name that valueOf does not match exactly,
        // case included, gives 400 as wrong form.
        String value = required(text("configType"), "configType");
        try {
            return ConfigType.valueOf(value);
        } catch (IllegalArgumentException e) {
            throw new IllegalParameterFormatException("configType", new String[] {ConfigType.KCOLLECT.name()});
        }
    }

    /**
     * The metadata of the company's evidences as XML, or JSON for {@code .json}.
     */
    private Object metadata(Job job, CompanyContextImpl cc, UserContext uc) throws Exception {
        // JSON is collected as text in the StringWriter, XML as bytes in the stream; only the
        // buffer of the chosen writer is used.
        boolean json = job.dataType == cz.talretro.api.DataType.json;
        StringWriter text = new StringWriter();
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        DataWriter writer = json ? new JSONDataWriter(text, null) : new XMLDataWriter(WSToXml.createXMLStreamWriter(xml), null);
        cc.getMetadata(writer, uc, flag("permissions"), flag("withTranslatedPath"), flag("withTranslatedProps"));
        // Closed before the buffers are wrapped, so the content is taken only after writing has
        // finished.
        writer.close();
        // The JSON text is turned into UTF-8 bytes for the wrapper.
        return json ? new JavaScriptContentWrapper(new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)))
                : new XmlContentWrapper(new ByteArrayInputStream(xml.toByteArray()));
    }

    /**
     * The change log: {@code GET changes} ({@code sinceVersion}, {@code changesCount},
     * {@code onlyEvidenceTypes} as evidence paths), {@code GET changes/current-global-version},
     * {@code GET changes/is-changelog-enabled}, {@code POST changes/enable-changelog} and
     * {@code disable-changelog}.
     */
    private Response changes(Job job) throws WSBusinessException {
        // The change log has no deeper segment, so a relation makes the path unknown.
        if (job.relation != null) {
            return null;
        }
        // An absent id becomes the empty string, so plain GET changes matches the key GET followed
        // by a space.
        switch (job.method + " " + Objects.toString(job.id, "")) {
            case "GET ":
                // Duplicate paths collapse in the set; without the parameter the set is empty.
                Set<EvidenceType> types = list("onlyEvidenceTypes").stream().map(RecordJobsResource::evidenceType)
                        .collect(Collectors.toSet());
                // sinceVersion and changesCount are passed as null when absent.
                return job.write(CHANGES.listChanges(longValue("sinceVersion"), integer("changesCount"), types));
            case "GET current-global-version":
                return job.write(CHANGES.getCurrentGlobalVersion());
            case "GET is-changelog-enabled":
                return job.write(CHANGES.isChangelogEnabled());
            case "POST enable-changelog":
                CHANGES.enableChangelog();
                return job.write(null);
            case "POST disable-changelog":
                CHANGES.disableChangelog();
                return job.write(null);
            default:
                return null;
        }
    }

    private static EvidenceType evidenceType(String path) {
        try {
            return EvidenceTypeMapping.getEvidenceTypeForTagName(path);
        } catch (NullPointerException e) {
            throw new IllegalParameterFormatException("onlyEvidenceTypes", new String[] {EvidenceType.ADRESAR.getPath()});
        }
    }

    /**
     * The web hooks of the company: {@code GET hooks}, {@code POST hooks/register} ({@code url},
     * {@code dataFormat} XML or JSON, {@code lastVersion} by default the current global version,
     * {@code secKey}), {@code GET hooks/{id}}, {@code POST hooks/{id}/deregister},
     * {@code POST hooks/{id}/update-url?url=} and {@code POST hooks/{id}/reset-penalty}.
     */
    private Response hooks(Job job) throws WSBusinessException {
        // Without an id only GET lists the hooks; other methods end as null.
        if (job.id == null) {
            return "GET".equals(job.method) ? job.write(items("hook", HOOKS.getAll(true))) : null;
        } else if ("register".equals(job.id) && job.relation == null) {
            if (!"POST".equals(job.method)) {
                return null;
            }
            Long lastVersion = longValue("lastVersion");
            // The first argument tells whether the request came under /v3/; url is required, and a
            // wrong dataFormat stops the job before registering.
            HOOKS.register(new Hook(isV3(job.servletRequest), 0, required(text("url"), "url"), dataFormat(),
                    lastVersion != null ? lastVersion : CHANGES.getCurrentGlobalVersion(), text("secKey"), 0, null, 0));
            return job.write(null);
        }
        // A non-numeric id gives 400 from parseInt; an unknown one gives 404 through the
        // WebApplicationException, whose response RestExceptionMapper passes on as it is.
        Hook hook = HOOKS.get(parseInt("id", job.id), true);
        if (hook == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        // An absent relation becomes the empty string, so GET on the hook itself matches the key
        // GET followed by a space.
        switch (job.method + " " + Objects.toString(job.relation, "")) {
            case "GET ":
                return job.write(hook);
            case "POST deregister":
                HOOKS.deregister(hook);
                return job.write(null);
            case "POST update-url":
                HOOKS.updateUrl(hook, required(text("url"), "url"));
                return job.write(null);
            case "POST reset-penalty":
                HOOKS.resetPenalty(hook);
                return job.write(null);
            default:
                return null;
        }
    }

    private HookDataFormat dataFormat() {
        String value = text("dataFormat");
        try {
            // A missing dataFormat means XML; valueOf needs the exact name, so json in lower case
            // gives 400.
            return value == null ? HookDataFormat.XML : HookDataFormat.valueOf(value);
        } catch (IllegalArgumentException e) {
            throw new IllegalParameterFormatException("dataFormat", new String[] {"XML", "JSON"});
        }
    }

    private static boolean isV3(HttpServletRequest request) {
        // E.g. context path /app and URI /app/v3/c/demo/hooks/register give true; the same URI
        // without /v3 gives false.
        return request.getRequestURI().startsWith(request.getContextPath() + "/v3/");
    }

    /**
     * @return the record of the {id} segment, null when the job is on the evidence
     */
    private static WSValueObject record(Job job) throws WSBusinessException {
        // The evidence-level jobs relations, actions and toolbars use this, so without an id
        // segment the helper gets null instead of a loaded record.
        return job.recordId == null ? null : job.record();
    }

    /**
     * @return the items under one element each ({@code <result><name>..</name><name>..</name>}),
     *         JSON {@code {"result": {"name": [..]}}}
     */
    private static Map<String, Object> items(String name, Collection<?> items) {
        // A single entry keyed by name, so the writer puts every item under that one element.
        Map<String, Object> result = new HashMap<>();
        result.put(name, items);
        return result;
    }
}
