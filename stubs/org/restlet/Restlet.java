/*
 * Stand-in for the Restlet framework (org.restlet), which no Maven repository serves; written from
 * the calls of WSActivitiRestServicesApplication and of the servlet that runs it only.
 */
package org.restlet;

/**
 * Handler of calls within a context.
 */
public abstract class Restlet {

    private final Context context;

    protected Restlet(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Handles a call: reads the request and fills the response.
     */
    public abstract void handle(Request request, Response response);
}
