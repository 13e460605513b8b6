package cz.talretro.net.server.services;

import cz.talretro.api.DataType;
import cz.talretro.api.Evidence;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.server.EvidenceHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSValueObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * One call of a job routed by {@link CompanyResource} to a {@link JobResource}: the request, the
 * evidence and record of the URL, and the job's segment. For
 * {@code /c/{company}/{evidence}/{id}/{segment}} the record and the segment are set, for
 * {@code /c/{company}/{evidence}/{segment}} only the segment; for a company-level path that no
 * evidence has ({@code /c/{company}/{path}[/{id}][/{relation}]}) the evidence is null and the group
 * reads {@link #path}, {@link #id} and {@link #relation}.
 */
final class Job {

    /** GET, POST, PUT or DELETE. */
    final String method;
    final RequestContext rc;
    final RequestArgs ra;
    /** The evidence segment of the URL without the format suffix. */
    final String path;
    /** The second and third segment as given, null when left out. */
    final String id;
    final String relation;
    /** The evidence of the path, null for a company-level job. */
    final Evidence evidence;
    /** The record of the {id} segment, null when the job is on the evidence. */
    final Long recordId;
    /** The job's segment, null for a company-level job and in {@link JobResource#beforeListing}. */
    final String segment;
    final DataType dataType;
    /** The request body, null for a GET or DELETE. */
    final byte[] body;
    final UriInfo uriInfo;
    final HttpServletRequest servletRequest;
    final ParametersHolder parameters;

    Job(String method, RequestContext rc, RequestArgs ra, String path, String id, String relation, Evidence evidence,
        Long recordId, String segment, DataType dataType, byte[] body, UriInfo uriInfo,
        HttpServletRequest servletRequest, ParametersHolder parameters) {
        this.method = method;
        this.rc = rc;
        this.ra = ra;
        this.path = path;
        this.id = id;
        this.relation = relation;
        this.evidence = evidence;
        this.recordId = recordId;
        this.segment = segment;
        this.dataType = dataType;
        this.body = body;
        this.uriInfo = uriInfo;
        this.servletRequest = servletRequest;
        this.parameters = parameters;
    }

    /**
     * @return whether the job is called with the method and the segment
     */
    boolean is(String method, String segment) {
        return method.equals(this.method) && segment.equals(this.segment);
    }

    /**
     * @return the record of the {id} segment
     * @throws WebApplicationException 404 when the URL names no record
     */
    WSValueObject record() throws WSBusinessException {
        // 404 both when the URL has no id and when the evidence cannot load records by primary
        // key.
        if (recordId == null || !(evidence instanceof EvidenceHelper)) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        EvidenceHelper helper = (EvidenceHelper) evidence;
        return helper.getByPK(helper.getVoBL(rc), recordId);
    }

    /**
     * @return the request body as a stream (empty without one)
     */
    InputStream bodyStream() {
        return new ByteArrayInputStream(body != null ? body : new byte[0]);
    }

    /**
     * @return the request body as UTF-8 text, null without one
     */
    String bodyText() {
        // An empty body counts as no body.
        return body == null || body.length == 0 ? null : new String(body, StandardCharsets.UTF_8);
    }

    /**
     * Writes a job's result as R2 of ROUTES.md says: a file as a file, value objects and lists of
     * them as records of the job's evidence, {@code null} (a void method) as 200 with no body,
     * another object as {@link ResultWriter} writes it.
     */
    Response write(Object result) throws WSBusinessException {
        // The order of the checks matters. An empty collection is excluded from records because
        // allMatch is true on an empty stream; it goes to ResultWriter.
        if (result == null) {
            return Response.ok().build();
        } else if (result instanceof WSIdable) {
            // Written as a record of the job's evidence. A record of another evidence must go
            // through writeRecords with that evidence.
            return writeRecords(evidence, List.of((WSIdable) result));
        } else if (result instanceof Collection && !((Collection<?>) result).isEmpty()
                && ((Collection<?>) result).stream().allMatch(WSIdable.class::isInstance)) {
            @SuppressWarnings("unchecked")
            Collection<? extends WSIdable> records = (Collection<? extends WSIdable>) result;
            return writeRecords(evidence, records);
        } else if (result instanceof Response) {
            return (Response) result;
        } else if (result instanceof cz.talretro.api.FileResult || result instanceof cz.talretro.api.XmlContentWrapper
                || result instanceof cz.talretro.api.JavaScriptContentWrapper) {
            return CompanyResource.write(result, dataType, parameters);
        }
        return ResultWriter.write(result, dataType);
    }

    /**
     * Writes records as the listing of an evidence writes them (in the format of the URL).
     */
    Response writeRecords(Evidence ev, Collection<? extends WSIdable> records) throws WSBusinessException {
        // For ids 1 and 2 this builds "<talretro><id>1</id><id>2</id></talretro>"; an empty
        // collection gives an empty list of ids.
        StringBuilder ids = new StringBuilder("<talretro>");
        for (WSIdable record : records) {
            ids.append("<id>").append(record.getId()).append("</id>");
        }
        ParametersHolder holder = new ParametersHolder();
        holder.getParameter(ListParameters.class).setPreselectedIdsXml(
                new ByteArrayInputStream(ids.append("</talretro>").toString().getBytes(StandardCharsets.UTF_8)));
        // A fresh holder is used, so only the preselected ids restrict the listing; job.parameters
        // are not applied.
        return CompanyResource.write(ev.list(ra, null, null, dataType, holder), dataType, holder);
    }
}
