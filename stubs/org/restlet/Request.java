/*
 * Stand-in for the Restlet framework (org.restlet), which no Maven repository serves; written from
 * the calls of WSActivitiRestServicesApplication only.
 */
package org.restlet;

import org.restlet.data.Reference;

/**
 * A call's request: the reference of the target resource.
 */
public class Request {

    private final Reference resourceRef;

    public Request(Reference resourceRef) {
        this.resourceRef = resourceRef;
    }

    public Reference getResourceRef() {
        return resourceRef;
    }
}
