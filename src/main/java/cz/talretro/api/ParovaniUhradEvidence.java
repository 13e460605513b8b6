/*
 * Declares the pairing of payments from a data stream within a request context.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.io.InputStream;

/**
 * Virtualni evidence parovani uhrad.
 */
public interface ParovaniUhradEvidence {
    void paruj(InputStream data, RequestContext requestContext) throws WSBusinessException;
}
