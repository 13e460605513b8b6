/*
 * Declares one operation that fills a parameter value wrapper for a request and may throw a
 * business exception.
 */
package cz.talretro.api.parametr;

import cz.talretro.api.RequestContext;
import cz.talretro.service.WSBusinessException;

/**
 * Evidence parametru: hodnoty parametru pro pozadavek.
 */
public interface ParametrEvidence {
    void fillValues(ParameterValueWrapper values, RequestContext requestContext) throws WSBusinessException;
}
