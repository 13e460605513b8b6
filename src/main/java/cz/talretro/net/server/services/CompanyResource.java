/*
 * Serves the company REST API: it lists the companies a user may open, and it reads, imports and
 * deletes the records of a company's evidences. Each request is first authenticated, and then a
 * request context is opened for the company. The URL is split into a Target holding the evidence
 * path, record segment, relation and format suffix. A virtual evidence goes to
 * VirtualEvidenceResource. A path that names no evidence, or a segment that is no record or
 * filter, becomes a Job that is offered in order to the groups from groups(). Otherwise the
 * evidence itself lists, gets, imports or deletes, and the groups get hooks before a listing,
 * before an import and before a deletion. write turns what an evidence returns into the HTTP
 * response.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.DataType;
import cz.talretro.api.DetailParameters;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FileResult;
import cz.talretro.api.FormatParameters;
import cz.talretro.api.JavaScriptContentWrapper;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.ReportParameters;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SubEvidenceParams;
import cz.talretro.api.UserContext;
import cz.talretro.api.VirtualEvidence;
import cz.talretro.api.XmlContentWrapper;
import cz.talretro.api.XmlParameters;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.net.server.action.ActionTool;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.http.error.IllegalParameterFormatException;
import cz.talretro.net.server.services.authn.ApiTokenAuthException;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.server.CompanyContextImpl;
import cz.talretro.server.EvidenceHelper;
import cz.talretro.server.RequestContextImpl;
import cz.talretro.server.VirtualEvidenceImplMapping;
import cz.talretro.server.apitoken.ApiTokenAuthFacadeImpl;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.xml2dbf.Xml2DbfWriter;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSXMLLoader;
import cz.talretro.util.WSXMLUncorrectException;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The REST API of the companies, also under {@code /v2/c} and {@code /v3/c}:
 * <ul>
 * <li>{@code GET /c} (or {@code /c.json}): the companies the user may open, as
 * {@code <companies><company><dbNazev/><nazev/><stav/></company></companies>} or
 * {@code {"companies": [{"dbNazev": .., "nazev": .., "stav": ..}]}};</li>
 * <li>{@code GET /c/{company}/{evidence}[/{id}][/{relation}][.{format}]}: a listing
 * ({@code ?limit=&start=&order=kod@A&detail=&includes=&relations=}, a filter segment
 * {@code (kod = 'A')} in place of the id), one record, or the listing of a relation of a record;</li>
 * <li>{@code PUT}/{@code POST} of the same URL without a relation: import of the body (XML or
 * JSON by its Content-Type, otherwise the format of the suffix), {@code ?dry-run=true} saves
 * nothing;</li>
 * <li>{@code DELETE /c/{company}/{evidence}/{id}};</li>
 * <li>{@code GET}, {@code POST}, {@code PUT /c/{company}/{virtual evidence}[.{format}]}: the
 * virtual evidences, see {@link VirtualEvidenceResource};</li>
 * <li>the helpers' jobs (ROUTES.md): {@code /c/{company}/{evidence}[/{id}]/{segment}[.{format}]}
 * where the segment is no record, filter or relation, and {@code /c/{company}/{path}[/..]} where
 * no evidence has the path, run by the groups of {@link JobResource}; before a listing the groups
 * hand the query parameters to the helper (R1).</li>
 * </ul>
 * The user authenticates by HTTP Basic (central user and password, or an API token as the
 * password) or by {@code Authorization: Bearer <API token>}. The request context opened here is
 * closed by {@link RequestContextCleaner} when the request ends.
 */
@Path("{api: (?:v[23]/)?c(?:\\.(?:xml|json))?}")
public class CompanyResource {

    /**
     * The id and relation groups capture their leading slash or nothing at all, and Target.segment
     * strips the slash. For example, {company}/faktura-vydana/12/polozky.json gives evidence
     * "faktura-vydana", id "/12" and relation "/polozky.json". A filter such as (kod = 'A') is
     * also captured as the id.
     */
    private static final String RECORD_PATH = "{company}/{evidence}{id: (?:/[^/]+)?}{relation: (?:/[^/]+)?}";

    /**
     * A Basic password that starts with this prefix is checked as an API token even though a user
     * name came with it.
     */
    private static final String API_TOKEN_PREFIX = "flexi_at_";

    @Context
    private HttpServletRequest servletRequest;

    @Context
    private UriInfo uriInfo;

    @Context
    private Request request;

    /**
     * The api path parameter is the matched root, such as "c", "c.json" or "v2/c.json", and only a
     * root ending in ".json" selects JSON. In JSON the state is put as the enum value, while the
     * XML branch writes its name() or an empty element when it is null.
     */
    @GET
    public Response listCompanies(@PathParam("api") String api) throws XMLStreamException {
        UserInfo user = authenticate(servletRequest).getUserInfo();
        List<DatabaseInfo> companies = FlexiContainer.getMainComponent(CentralServerDatabase.class).findDatabaseInfos(user);
        if (api.endsWith(".json")) {
            JSONArray array = new JSONArray();
            for (DatabaseInfo di : companies) {
                array.put(new JSONObject().put("dbNazev", di.getDbNazev()).put("nazev", di.getNazev())
                        .put("stav", di.getStavEnum()));
            }
            return Response.ok(new JSONObject().put("companies", array).toString(), "application/json; charset=UTF-8").build();
        }
        StringWriter out = new StringWriter();
        XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        xml.writeStartDocument("UTF-8", "1.0");
        xml.writeStartElement("companies");
        for (DatabaseInfo di : companies) {
            xml.writeStartElement("company");
            writeElement(xml, "dbNazev", di.getDbNazev());
            writeElement(xml, "nazev", di.getNazev());
            writeElement(xml, "stav", di.getStavEnum() != null ? di.getStavEnum().name() : null);
            xml.writeEndElement();
        }
        xml.writeEndDocument();
        xml.close();
        return Response.ok(out.toString(), "application/xml; charset=UTF-8").build();
    }

    /**
     * Control flows in this order: virtual evidence, then company-level job or job segment, then
     * record id or filter, then relation, then listing or single record.
     */
    @GET
    @Path(RECORD_PATH)
    public Response get(@PathParam("company") String company, @PathParam("evidence") String evidence,
            @PathParam("id") String id, @PathParam("relation") String relation) throws WSBusinessException {
        Target target = new Target(evidence, id, relation);
        RequestContext rc = openRequestContext(company);
        VirtualEvidence virtual = virtualEvidence(rc, target);
        if (virtual != null) {
            return new VirtualEvidenceResource(uriInfo.getQueryParameters()).call(virtual, rc, target.dataType, null);
        }
        Evidence ev = findEvidence(rc, target.evidence);
        ParametersHolder parameters = parameters(false);
        // When no evidence matches, the job gets a null segment and the evidence path itself names
        // the job. When the evidence exists, the record segment is the job name.
        if (ev == null || isJobSegment(target.id)) {
            return job("GET", rc, target, ev, null, ev == null ? null : target.id, parameters, null);
        }
        RequestArgs ra = new RequestArgs(rc, target.urlSuffix);
        // With noRedirect false, an evidence helper may answer an external id with a
        // PermanentlyMoved to the URL carrying the numeric id, which becomes a 301 response.
        Object recordId = recordId(ev, target.id, ra, parameters, false);
        if (recordId instanceof PermanentlyMoved) {
            return Response.status(Response.Status.MOVED_PERMANENTLY).location(((PermanentlyMoved) recordId).getLocation()).build();
        }
        // A relation needs a resolved numeric record on an EvidenceHelper, so a filter segment,
        // which leaves recordId null, ends in 404. When the relation is a sub-evidence, that
        // sub-evidence is listed. When it is not, the relation name runs as a job on the record.
        if (target.relation != null) {
            if (recordId == null || !(ev instanceof EvidenceHelper)) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            EvidenceHelper helper = (EvidenceHelper) ev;
            Object parent = helper.getByPK(helper.getVoBL(rc), (Long) recordId);
            Evidence sub = helper.getSubEvidence(ra, new SubEvidenceParams(parent, helper.getFormId(), target.relation));
            if (sub == null) {
                return job("GET", rc, target, ev, (Long) recordId, target.relation, parameters, null);
            }
            ev = sub;
            recordId = null;
        }
        // Only listings get this hook, and that includes a relation's listing. The listing job
        // carries no record id and no segment, so the groups can read the query parameters before
        // list is called.
        if (recordId == null) {
            Job listing = newJob("GET", rc, target, ev, null, null, parameters, null);
            for (JobResource group : groups()) {
                group.beforeListing(listing);
            }
        }
        // A missing or empty limit or start is passed on as null. Any filter that recordId found
        // is already in parameters as filter rules.
        Object result = recordId != null
                ? ev.getItem(ra, (Long) recordId, target.dataType, parameters)
                : ev.list(ra, longParam("limit"), longParam("start"), target.dataType, parameters);
        return write(result, target.dataType, parameters);
    }

    @PUT
    @Path(RECORD_PATH)
    public Response put(@PathParam("company") String company, @PathParam("evidence") String evidence,
            @PathParam("id") String id, @PathParam("relation") String relation, @Context HttpHeaders headers,
            byte[] body) throws WSBusinessException {
        return importData("PUT", company, new Target(evidence, id, relation), headers.getMediaType(), body);
    }

    @POST
    @Path(RECORD_PATH)
    public Response post(@PathParam("company") String company, @PathParam("evidence") String evidence,
            @PathParam("id") String id, @PathParam("relation") String relation, @Context HttpHeaders headers,
            byte[] body) throws WSBusinessException {
        return importData("POST", company, new Target(evidence, id, relation), headers.getMediaType(), body);
    }

    /**
     * Deletion needs a single record, so a missing id gives 405 and a filter segment gives 400.
     * Job segments and relations are handed to the groups, and the delete hooks of the groups run
     * before the evidence's own delete.
     */
    @DELETE
    @Path(RECORD_PATH)
    public Response delete(@PathParam("company") String company, @PathParam("evidence") String evidence,
            @PathParam("id") String id, @PathParam("relation") String relation) throws WSBusinessException {
        Target target = new Target(evidence, id, relation);
        RequestContext rc = openRequestContext(company);
        Evidence ev = findEvidence(rc, target.evidence);
        if (ev == null || isJobSegment(target.id)) {
            return job("DELETE", rc, target, ev, null, ev == null ? null : target.id, parameters(false), null);
        }
        if (target.id == null) {
            throw new WebApplicationException(405);
        }
        RequestArgs ra = new RequestArgs(rc, target.urlSuffix);
        // noRedirect is true, so an external id resolves straight to a Long and does not redirect
        // a DELETE.
        Object recordId = recordId(ev, target.id, ra, parameters(false), true);
        if (!(recordId instanceof Long)) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        if (target.relation != null) {
            return job("DELETE", rc, target, ev, (Long) recordId, target.relation, parameters(false), null);
        }
        Job deletion = newJob("DELETE", rc, target, ev, (Long) recordId, null, parameters(false), null);
        // The first group that returns a response replaces the evidence's own deletion. If every
        // group returns null, ev.delete runs and the answer is an empty 200.
        for (JobResource group : groups()) {
            Response response = group.delete(deletion);
            if (response != null) {
                return response;
            }
        }
        ev.delete(ra, (Long) recordId);
        return Response.ok().build();
    }

    /**
     * Serves PUT and POST alike. Only the literal query value "true" turns dry-run on, and that
     * flag reaches both the detail parameters and importData. Without a record segment the import
     * runs with a null record id.
     */
    private Response importData(String method, String company, Target target, MediaType contentType, byte[] body)
            throws WSBusinessException {
        boolean dryRun = "true".equals(uriInfo.getQueryParameters().getFirst("dry-run"));
        RequestContext rc = openRequestContext(company);
        VirtualEvidence virtual = virtualEvidence(rc, target);
        if (virtual != null) {
            // The virtual evidence receives an empty array rather than null when the request has
            // no body.
            return new VirtualEvidenceResource(uriInfo.getQueryParameters()).call(virtual, rc, target.dataType,
                    body != null ? body : new byte[0]);
        }
        Evidence ev = findEvidence(rc, target.evidence);
        ParametersHolder parameters = parameters(dryRun);
        if (ev == null || isJobSegment(target.id)) {
            return job(method, rc, target, ev, null, ev == null ? null : target.id, parameters, body);
        }
        RequestArgs ra = new RequestArgs(rc, target.urlSuffix);
        Object recordId = recordId(ev, target.id, ra, parameters, true);
        // A given segment must resolve to a numeric record. A filter, which yields null, is
        // refused with 400 because an import cannot target a filter.
        if (target.id != null && !(recordId instanceof Long)) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        if (target.relation != null) {
            return job(method, rc, target, ev, (Long) recordId, target.relation, parameters, body);
        }
        DataType input = target.dataType;
        // The Content-Type subtype takes precedence over the URL suffix. For example,
        // faktura-vydana.xml sent with application/json becomes JSON and is refused with 415, and
        // text/xml on a .json URL is imported as XML.
        if (contentType != null && contentType.getSubtype().contains("json")) {
            input = DataType.json;
        } else if (contentType != null && contentType.getSubtype().contains("xml")) {
            input = DataType.xml;
        }
        if (input == DataType.json) {
            // the evidence helpers import XML, ISDOC and EDI, not JSON
            throw new WebApplicationException(Response.Status.UNSUPPORTED_MEDIA_TYPE);
        }
        Job importJob = newJob(method, rc, target, ev, (Long) recordId, null, parameters, body);
        for (JobResource group : groups()) {
            group.beforeImport(importJob);
        }
        // The answer is JSON only when the URL suffix is .json. Every other suffix answers in XML,
        // whatever the input format was.
        DataType resultType = target.dataType == DataType.json ? DataType.json : DataType.xml;
        Evidence.ImportResultWrapper result = ev.importData(ra, uriInfo, parameters, dryRun, false,
                (Long) recordId, resultType, input, body);
        // A result marked internalError gives 500 even when it is also marked success. Otherwise
        // success gives 200 and failure gives 400, and the body and media type come from the
        // import result.
        int status = result.internalError ? 500 : result.success ? 200 : 400;
        return Response.status(status).entity(result.result).type(result.mediaType).build();
    }

    /**
     * Authenticates the user, checks the access to the company and returns the request context of
     * the user in it, registered to be closed when the request ends.
     */
    private RequestContext openRequestContext(String companyId) {
        return openRequestContext(authenticate(servletRequest), companyId);
    }

    /**
     * The order of steps matters here. checkAccess (with true) resolves the company's DatabaseInfo
     * for the principal, and the company context is built from it. Next the current company and
     * instance keys are set, and only then is the user context created in the language
     * LocaleResolver gives. RequestContextCleaner hands back the request context it holds for this
     * user context, creating one with RequestContextImpl::new when needed.
     */
    static RequestContext openRequestContext(TalreTroPrincipal principal, String companyId) {
        CompanyManager companyManager = CompanyManager.instance();
        DatabaseInfo di = companyManager.checkAccess(principal, companyId, true);
        CompanyContextImpl companyContext = (CompanyContextImpl) companyManager.getCompanyContext(companyId, di);
        CurrentInstanceCompanyKeys.setCompanyId(companyId);
        CurrentInstanceCompanyKeys.setInstanceId(companyContext.getInstanceId());
        UserContext userContext = companyManager.getUserContext(companyContext, principal.getUserInfo(),
                LocaleResolver.getLocale(null).getLanguage());
        return RequestContextCleaner.getRequestContext(RequestContextImpl::new, userContext);
    }

    /**
     * @throws WebApplicationException 401 without valid credentials, 403 for a blocked user or a
     *         token without access
     */
    static TalreTroPrincipal authenticate(HttpServletRequest servletRequest) {
        String header = servletRequest.getHeader(HttpHeaders.AUTHORIZATION);
        String username = null;
        String secret = null;
        // regionMatches with ignoreCase accepts the scheme in any letter case, such as "bearer "
        // or "BASIC ".
        if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            secret = header.substring(7).trim();
        } else if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw unauthorized();
            }
            int colon = credentials.indexOf(':');
            if (colon > 0) {
                username = credentials.substring(0, colon);
                secret = credentials.substring(colon + 1);
            }
        }
        if (secret == null) {
            throw unauthorized();
        }
        UserInfo user;
        // The token path is taken for a Bearer header or for a Basic password carrying the token
        // prefix. A token failure keeps its HTTP status, and a 401 is rebuilt through
        // unauthorized() so that it carries the challenge header.
        if (username == null || secret.startsWith(API_TOKEN_PREFIX)) {
            try {
                user = new ApiTokenAuthFacadeImpl().authenticate(secret, servletRequest);
            } catch (ApiTokenAuthException e) {
                throw e.getStatus() == 401 ? unauthorized() : new WebApplicationException(e.getStatus());
            }
        } else {
            CentralServerDatabase centralDb = FlexiContainer.getMainComponent(CentralServerDatabase.class);
            // An unknown user or a wrong password both end in the same 401, and a blocked user
            // whose password is correct gets 403.
            user = centralDb.checkPassword(username, secret) ? centralDb.findUser(username) : null;
            if (user == null) {
                throw unauthorized();
            }
            if (user.isBlocked()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
        }
        PreferredAuthenticator.set(new Authenticator(user.getUsername(), secret));
        return new TalreTroPrincipal(user);
    }

    /**
     * The WWW-Authenticate header carries a Basic challenge, so that clients which support it can
     * ask for credentials and retry.
     */
    private static WebApplicationException unauthorized() {
        return new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"TalreTro\"").build());
    }

    /**
     * @return the virtual evidence of the path (see {@link VirtualEvidenceResource}), null for
     *         another evidence or a URL with a record segment
     */
    private static VirtualEvidence virtualEvidence(RequestContext rc, Target target) {
        // Only a bare evidence path can name a virtual evidence, so any record or relation segment
        // skips the mapping.
        return target.id != null || target.relation != null ? null
                : VirtualEvidenceImplMapping.getInstanceFor(target.evidence, (CompanyContextImpl) rc.getCompanyContext());
    }

    /**
     * @return the evidence of the path, null when no evidence has it (a company-level job)
     */
    private static Evidence findEvidence(RequestContext rc, String evidencePath) {
        // EvidenceType values are tried in declaration order. The first type whose path pattern
        // matches and for which the company context has an evidence wins, and a matching type
        // without an evidence is passed over.
        for (EvidenceType type : EvidenceType.values()) {
            if (type.matchesPath(evidencePath)) {
                Evidence ev = rc.getCompanyContext().getEvidence(type, evidencePath);
                if (ev != null) {
                    return ev;
                }
            }
        }
        return null;
    }

    /**
     * @return whether the record segment names a job (R2 of ROUTES.md), not a record or a filter
     */
    private static boolean isJobSegment(String segment) {
        // A null segment is no job. For example, "(kod = 'A')" matches FILTER and a record id
        // matches EXT_ID_OR_MORE_IDS, so both stay record segments, while any other segment names
        // a job.
        return segment != null && !EvidenceResource.FILTER.matcher(segment).matches()
                && !EvidenceResource.EXT_ID_OR_MORE_IDS.matcher(segment).matches();
    }

    /**
     * Runs the job of the segment through the first group of {@link #groups()} that has it.
     *
     * @throws WebApplicationException 404 when no group has it
     */
    private Response job(String method, RequestContext rc, Target target, Evidence ev, Long recordId, String segment,
            ParametersHolder parameters, byte[] body) throws WSBusinessException {
        // The groups are tried in their list order, and a group that returns null hands the job on
        // to the next one.
        Job job = newJob(method, rc, target, ev, recordId, segment, parameters, body);
        for (JobResource group : groups()) {
            Response response = group.call(job);
            if (response != null) {
                return response;
            }
        }
        throw new WebApplicationException(Response.Status.NOT_FOUND);
    }

    private Job newJob(String method, RequestContext rc, Target target, Evidence ev, Long recordId, String segment,
            ParametersHolder parameters, byte[] body) {
        // Each job gets its own RequestArgs built from the same context and URL suffix.
        return new Job(method, rc, new RequestArgs(rc, target.urlSuffix), target.evidence, target.id, target.relation,
                ev, recordId, segment, target.dataType, body, uriInfo, servletRequest, parameters);
    }

    /**
     * @return the groups of the helpers' jobs (ROUTES.md), each with the query parameters
     */
    private List<JobResource> groups() {
        // New group instances are built on each call, each holding the current query parameters.
        MultivaluedMap<String, String> query = uriInfo.getQueryParameters();
        // RecordJobsResource last: its POST {id}/{action id} takes any segment of the record
        return List.of(new CompanyServicesResource(query), new IntegrationResource(query), new LedgerResource(query),
                new TaxResource(query), new DocumentJobsResource(query), new RecordJobsResource(query));
    }

    /**
     * @return the record id of the segment (a Long), a {@link PermanentlyMoved} to the URL with
     *         the numeric id, or null when there is no segment or it is a filter (which is then
     *         put into the list parameters)
     * @throws WebApplicationException 404 when the segment names no record
     */
    private Object recordId(Evidence ev, String segment, RequestArgs ra, ParametersHolder parameters,
            boolean noRedirect) throws WSBusinessException {
        // If the evidence is no EvidenceHelper, only a segment matching ID_ONLY is accepted, and
        // it is used as written. Any other segment on such an evidence gives 404.
        if (segment == null) {
            return null;
        }
        Matcher filter = EvidenceResource.FILTER.matcher(segment);
        if (filter.matches()) {
            // The filter's first group becomes the list filter rules, so the caller lists filtered
            // records instead of fetching one record.
            parameters.getParameter(ListParameters.class).setFilterRules(filter.group(1));
            return null;
        }
        Object id = ev instanceof EvidenceHelper
                ? ((EvidenceHelper) ev).getInstanceObjectId(segment, request, uriInfo, noRedirect, ra)
                : EvidenceResource.ID_ONLY.matcher(segment).matches() ? segment : null;
        if (id == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return id instanceof PermanentlyMoved ? id : Long.valueOf(id.toString());
    }

    /**
     * The parameters of the query string: order ("kod@A", "datVyst@D", repeatable), detail,
     * relations, includes, format (a bundled XSLT of the import or output, e.g. camt_053),
     * only-issues, add-global-version, no-comments, code-in-response, source, export-setting,
     * report-name, report-lang, report-sign.
     */
    private ParametersHolder parameters(boolean dryRun) {
        // A query parameter that is absent parses as false with Boolean.parseBoolean.
        // code-in-response is the exception, because it stays true unless the value is exactly
        // "false".
        MultivaluedMap<String, String> query = uriInfo.getQueryParameters();
        ParametersHolder parameters = new ParametersHolder();
        // ActionTool builds the detail settings from detail, relations and the dry-run flag, and
        // they are copied field by field into the holder's own DetailParameters.
        DetailParameters given = ActionTool.createDetailParameters(query.getFirst("detail"), query.getFirst("relations"),
                dryRun, false, null);
        DetailParameters detail = parameters.getParameter(DetailParameters.class);
        detail.setInfo(given.getInfo());
        detail.setMode(given.getMode());
        detail.setCustomDetail(given.getCustomDetail());
        detail.setRelations(given.getRelations());
        detail.setAddonInfo(given.getAddonInfo());
        XmlParameters xml = parameters.getParameter(XmlParameters.class);
        xml.setFormat(query.getFirst("format"));
        xml.setOnlyIssues(Boolean.parseBoolean(query.getFirst("only-issues")));
        xml.setAddGlobalVersion(Boolean.parseBoolean(query.getFirst("add-global-version")));
        xml.setNoComments(Boolean.parseBoolean(query.getFirst("no-comments")));
        xml.setCodeInResponse(!"false".equals(query.getFirst("code-in-response")));
        xml.setSource(query.getFirst("source"));
        xml.setExportSetting(Boolean.parseBoolean(query.getFirst("export-setting")));
        ReportParameters report = parameters.getParameter(ReportParameters.class);
        report.setReportName(query.getFirst("report-name"));
        report.setReportLang(query.getFirst("report-lang"));
        report.setReportSign(query.getFirst("report-sign"));
        Collection<String> includes = ActionTool.updateIncludes(query.getFirst("includes"));
        // Includes are set only when ActionTool returns some, so an empty set leaves the holder's
        // default in place.
        if (!includes.isEmpty()) {
            xml.setIncludes(includes);
        }
        List<String> order = query.get("order");
        if (order != null && !order.isEmpty()) {
            ListParameters.Order[] orders = new ListParameters.Order[order.size()];
            for (int i = 0; i < orders.length; i++) {
                String o = order.get(i);
                // Each order value is split at its last '@', and only a "D" after it in either
                // case sorts descending. For example, "kod@A" sorts kod ascending, "datVyst@d"
                // sorts datVyst descending, "nazev" sorts nazev ascending, and "nazev@X" also
                // sorts nazev ascending.
                int at = o.lastIndexOf('@');
                boolean descending = at >= 0 && "D".equalsIgnoreCase(o.substring(at + 1));
                orders[i] = new ListParameters.Order(at >= 0 ? o.substring(0, at) : o,
                        descending ? ListParameters.Order.OrderType.descending : ListParameters.Order.OrderType.ascending);
            }
            parameters.getParameter(ListParameters.class).setOrder(orders);
        }
        return parameters;
    }

    private Long longParam(String name) {
        String value = uriInfo.getQueryParameters().getFirst(name);
        try {
            return value == null || value.isEmpty() ? null : Long.valueOf(value);
        } catch (NumberFormatException e) {
            // The error carries "0", "20" and "100" as example values for the parameter.
            throw new IllegalParameterFormatException(name, new String[] {"0", "20", "100"});
        }
    }

    /**
     * Writes what an evidence helper returned: a file, XML or JSON content, a CSV stream.
     */
    static Response write(Object result, DataType dataType, ParametersHolder parameters) {
        // A FileResult becomes a download or an inline body. XML content is converted to DBF when
        // the dbf format was asked for. XML content is otherwise sent as RSS or XML and JavaScript
        // content as JSON. A stream is sent with the charset from FormatParameters, and anything
        // else is sent with the format's content type.
        if (result instanceof FileResult) {
            FileResult file = (FileResult) result;
            Response.ResponseBuilder response = Response.ok(file.data, file.contentType);
            if (file.fileName != null) {
                // the header is Latin-1: an ASCII name without diacritics, the exact name as UTF-8 (RFC 6266)
                String ascii = Normalizer.normalize(file.fileName, Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7e]|\"", "");
                response.header("Content-Disposition", (file.dispositionType == FileResult.DispositionType.INLINE
                        ? "inline" : "attachment") + "; filename=\"" + ascii + "\"; filename*=UTF-8''"
                        + URLEncoder.encode(file.fileName, StandardCharsets.UTF_8).replace("+", "%20"));
            }
            return response.build();
        } else if (result instanceof XmlContentWrapper && dataType == DataType.dbf) {
            // The XML text is parsed into a DOM, and its root element is written by Xml2DbfWriter
            // into memory. A parse or write failure is rethrown unchecked.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                new Xml2DbfWriter().write(WSXMLLoader.getDOM(((XmlContentWrapper) result).getContent(), true).getDocumentElement(), out);
            } catch (IOException | WSXMLUncorrectException e) {
                throw new IllegalStateException(e);
            }
            return Response.ok(out.toByteArray(), dataType.getContentType()).build();
        } else if (result instanceof XmlContentWrapper) {
            // RSS keeps its own content type, and every other format gets the XML content type.
            DataType type = dataType == DataType.rss ? DataType.rss : DataType.xml;
            return Response.ok(((XmlContentWrapper) result).getContent(), type.getContentType() + "; charset=UTF-8").build();
        } else if (result instanceof JavaScriptContentWrapper) {
            return Response.ok(((JavaScriptContentWrapper) result).getContent(), "application/json; charset=UTF-8").build();
        } else if (result instanceof InputStream) {
            String encoding = parameters.getParameter(FormatParameters.class).getEncoding();
            return Response.ok(result, dataType.getContentType() + "; charset=" + encoding).build();
        }
        return Response.ok(result, dataType.getContentType()).build();
    }

    private static void writeElement(XMLStreamWriter xml, String name, String value) throws XMLStreamException {
        xml.writeStartElement(name);
        // A null value still writes an empty element, so each company element has all three
        // children.
        if (value != null) {
            xml.writeCharacters(value);
        }
        xml.writeEndElement();
    }

    /**
     * The record part of the URL: the evidence path, the record segment (id, external ids or a
     * filter), the relation and the format of the suffix of the last segment (xml without one).
     */
    private static final class Target {

        private String evidence;
        private String id;
        private String relation;
        private DataType dataType = DataType.xml;
        private String urlSuffix = "";

        /**
         * Only the last non-empty segment may carry a format suffix. For example,
         * "faktura-vydana.json" with no id gives evidence "faktura-vydana" and json, while with id
         * "/12.json" the evidence stays as given and the id becomes "12". A suffix on an earlier
         * segment stays part of that segment.
         */
        private Target(String evidence, String id, String relation) {
            this.id = segment(id);
            this.relation = segment(relation);
            if (this.relation != null) {
                this.relation = cutSuffix(this.relation);
                this.evidence = evidence;
            } else if (this.id != null) {
                this.id = cutSuffix(this.id);
                this.evidence = evidence;
            } else {
                this.evidence = cutSuffix(evidence);
            }
        }

        private static String segment(String value) {
            // This strips the slash that RECORD_PATH keeps and treats an empty capture as absent.
            return value == null || value.isEmpty() ? null : value.substring(1);
        }

        /**
         * The part after the last dot is cut only when it equals the description of a DataType
         * other than object, and then it sets dataType and urlSuffix. For example, "a.b.json"
         * gives "a.b" and ".json", while an unknown suffix leaves the segment whole and the format
         * as xml.
         */
        private String cutSuffix(String segment) {
            int dot = segment.lastIndexOf('.');
            if (dot >= 0) {
                String suffix = segment.substring(dot + 1);
                for (DataType type : DataType.values()) {
                    if (type != DataType.object && type.getDescription().equals(suffix)) {
                        dataType = type;
                        urlSuffix = "." + suffix;
                        return segment.substring(0, dot);
                    }
                }
            }
            return segment;
        }
    }
}
