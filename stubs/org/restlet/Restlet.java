/*
 * Stand-in for the Restlet framework (org.restlet), which no Maven repository serves; written from
 * the calls of WSActivitiRestServicesApplication only.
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
}
