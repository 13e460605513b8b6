/*
 * Stand-in for the Restlet-era Activiti REST module (org.activiti.rest), which no Maven repository
 * serves; written from the calls of WSActivitiRestServicesApplication only.
 */
package org.activiti.rest.application;

import org.restlet.routing.Router;

/**
 * Attaches the Activiti REST resources to a router. The resource classes of the module are not
 * available here, so the router keeps only the routes its application attaches itself.
 */
public final class RestServicesInit {

    private RestServicesInit() {
    }

    public static void attachResources(Router router) {
    }
}
