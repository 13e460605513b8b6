/*
 * Stand-in for the Restlet-era Activiti REST module (org.activiti.rest), which no Maven repository
 * serves; written from the calls of WSActivitiRestServicesApplication only.
 */
package org.activiti.rest.application;

import org.restlet.Context;
import org.restlet.Restlet;

/**
 * Restlet application of the Activiti REST resources.
 */
public abstract class ActivitiRestApplication {

    private final Context context = new Context();

    public Context getContext() {
        return context;
    }

    /**
     * @return the Restlet that receives all incoming calls
     */
    public abstract Restlet createInboundRoot();
}
