/*
 * Declares ordering of items within a request context: from posted data, in bulk, or for
 * production; every variant returns a list of integer ids.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.io.InputStream;
import java.util.List;

/**
 * Virtualni evidence objednavani polozek.
 */
public interface ObjednaniEvidence {
    List<Integer> objednejPolozky(InputStream data, RequestContext requestContext) throws WSBusinessException;

    List<Integer> objednejHromadne(InputStream data, RequestContext requestContext) throws WSBusinessException;

    /**
     * Bulk variant that takes a document type id string instead of a data stream.
     */
    List<Integer> objednejHromadne(String typDoklId, RequestContext requestContext) throws WSBusinessException;

    List<Integer> objednejProVyrobu(String filter, InputStream data, RequestContext requestContext)
            throws WSBusinessException;
}
