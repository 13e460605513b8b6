package cz.talretro.net.server.services;

import cz.talretro.service.WSBusinessException;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * One group of the evidence helpers' jobs that {@link CompanyResource} routes (rules R1-R4 of
 * ROUTES.md): {@code /c/{company}/{evidence}[/{id}]/{segment}[.{format}]}, and company-level
 * {@code /c/{company}/{segment}} where no evidence has the path. The group picks its jobs by
 * explicit {@code instanceof} checks on the evidence and by the segment, takes the query
 * parameters named as the method's parameters and writes the result with {@link Job#write}.
 */
abstract class JobResource extends QueryParameters {

    protected JobResource(MultivaluedMap<String, String> query) {
        super(query);
    }

    /**
     * R1: hands the query parameters to the helper's setters or init method before its listing
     * (and its PDF/XLS report). {@link Job#segment} is null here.
     */
    void beforeListing(Job job) throws WSBusinessException {
    }

    /**
     * Hands the query parameters to the helper before an import (PUT or POST of records).
     */
    void beforeImport(Job job) throws WSBusinessException {
    }

    /**
     * @return the response of a DELETE of the record that the group's helper answers itself, null
     *         for the plain delete
     */
    Response delete(Job job) throws WSBusinessException {
        // The default has no group-specific delete: null lets the plain delete run.
        return null;
    }

    /**
     * @return the response of the job, null when the group has no job of that evidence, segment
     *         and method
     */
    abstract Response call(Job job) throws WSBusinessException;
}
