/*
 * Stand-in for the Restlet-era Activiti REST module (org.activiti.rest), which no Maven repository
 * serves; written from the calls of WSActivitiRestServicesApplication only.
 */
package org.activiti.rest.api;

import org.activiti.engine.IdentityService;

/**
 * Access of the REST resources to the process engine, through the provider the application sets.
 */
public final class ActivitiUtil {

    private static volatile WSActivitiUtilProvider activitiProvider;

    private ActivitiUtil() {
    }

    public static void setActivitiProvider(WSActivitiUtilProvider provider) {
        activitiProvider = provider;
    }

    /**
     * @return identity service of the engine the provider gives for the current call
     */
    public static IdentityService getIdentityService() {
        return activitiProvider.getProcessEngine().getIdentityService();
    }
}
