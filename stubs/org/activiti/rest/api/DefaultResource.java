/*
 * Stand-in for the Restlet-era Activiti REST module (org.activiti.rest), which no Maven repository
 * serves; written from the calls of WSActivitiRestServicesApplication only.
 */
package org.activiti.rest.api;

/**
 * Resource that serves the calls matching no other route of the REST application.
 */
public class DefaultResource {
}
