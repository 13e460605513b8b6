/*
 * Declares a single price-list tree operation run within a request context.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence stromu.
 */
public interface StromEvidence {
    void createStromCeniku(RequestContext requestContext) throws WSBusinessException;
}
