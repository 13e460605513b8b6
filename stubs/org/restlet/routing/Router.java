/*
 * Stand-in for the Restlet framework (org.restlet), which no Maven repository serves; written from
 * the calls of WSActivitiRestServicesApplication only.
 */
package org.restlet.routing;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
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

    /**
     * Routes the call. No resource is attached here (the REST module's resources are not
     * available), so a call reaches the default resource, which has nothing to answer: 404.
     */
    @Override
    public void handle(Request request, Response response) {
        response.setStatus(404);
        response.setEntity("No resource of " + defaultTarget.getSimpleName() + " serves this path.");
    }
}
