/*
 * Stand-in for the Restlet-era Activiti REST module (org.activiti.rest), which no Maven repository
 * serves; written from the calls of WSActivitiRestServicesApplication only.
 */
package org.activiti.rest.api;

import cz.talretro.api.CurrentInstanceCompanyKeys;

import org.activiti.engine.ActivitiObjectNotFoundException;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngines;

/**
 * Gives the REST resources the process engine of the company of the current call: the engine is
 * registered under the name of the company database, which is the company id of the call.
 */
public class WSActivitiUtilProvider {

    /**
     * @return the running engine of the current company
     * @throws ActivitiObjectNotFoundException when the company has no running engine
     */
    public ProcessEngine getProcessEngine() {
        String companyId = CurrentInstanceCompanyKeys.getCompanyId();
        ProcessEngine engine = companyId == null ? null : ProcessEngines.getProcessEngine(companyId);
        if (engine == null) {
            throw new ActivitiObjectNotFoundException("No workflow engine runs for company " + companyId,
                    ProcessEngine.class);
        }
        return engine;
    }
}
