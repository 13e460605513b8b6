/*
 * Stand-in for the Restlet framework (org.restlet), which no Maven repository serves; written from
 * the calls of WSActivitiRestServicesApplication only.
 */
package org.restlet.engine.adapter;

import org.restlet.Request;
import org.restlet.data.Reference;

/**
 * Request received over HTTP, with the HTTP call it came in.
 */
public class HttpRequest extends Request {

    private final Call httpCall;

    public HttpRequest(Reference resourceRef, Call httpCall) {
        super(resourceRef);
        this.httpCall = httpCall;
    }

    public Call getHttpCall() {
        return httpCall;
    }
}
