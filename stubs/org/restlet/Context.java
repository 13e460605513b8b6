/*
 * Stand-in for the Restlet framework (org.restlet), which no Maven repository serves; written from
 * the calls of WSActivitiRestServicesApplication only.
 */
package org.restlet;

/**
 * Context of a Restlet application, shared by the Restlets the application creates.
 */
public class Context {
}
