/*
 * Stand-in for the Restlet-era Activiti REST module (org.activiti.rest), which no Maven repository
 * serves; written from the calls of WSActivitiRestServicesApplication only.
 */
package org.activiti.rest.filter;

import org.restlet.Context;
import org.restlet.routing.Filter;

/**
 * Filter that wraps JSON answers of the REST resources for JSONP calls.
 */
public class JsonpFilter extends Filter {

    /**
     * No JSONP wrapping happens in this stub, unlike Activiti's filter.
     */
    public JsonpFilter(Context context) {
        super(context);
    }
}
