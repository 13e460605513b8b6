/*
 * Stand-in for the Restlet framework (org.restlet), which no Maven repository serves; written from
 * the calls of WSActivitiRestServicesApplication only.
 */
package org.restlet.routing;

import org.restlet.Context;
import org.restlet.Restlet;

/**
 * Restlet that routes calls to resources; calls that match no route go to the default one.
 */
public class Router extends Restlet {

    private Class<?> defaultTarget;

    public Router(Context context) {
        super(context);
    }

    /**
     * @param targetClass resource class that serves calls matching no route
     */
    public void attachDefault(Class<?> targetClass) {
        this.defaultTarget = targetClass;
    }
}
