/*
 * Stand-in for the Restlet framework (org.restlet), which no Maven repository serves; written from
 * the calls of WSActivitiRestServicesApplication only.
 */
package org.restlet.engine.adapter;

import java.security.Principal;

/**
 * HTTP call: the authenticated user of the connection.
 */
public class Call {

    private final Principal userPrincipal;

    public Call(Principal userPrincipal) {
        this.userPrincipal = userPrincipal;
    }

    public Principal getUserPrincipal() {
        return userPrincipal;
    }
}
