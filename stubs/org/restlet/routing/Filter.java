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
 * Restlet that checks a call before passing it to the next Restlet, and may act after it.
 */
public abstract class Filter extends Restlet {

    /** Result of {@link #beforeHandle}: pass the call on. */
    public static final int CONTINUE = 0;

    private Restlet next;

    protected Filter(Context context) {
        super(context);
    }

    public void setNext(Restlet next) {
        this.next = next;
    }

    /**
     * Runs {@link #beforeHandle}, the next Restlet when it says {@link #CONTINUE}, and
     * {@link #afterHandle}.
     */
    @Override
    public void handle(Request request, Response response) {
        if (beforeHandle(request, response) == CONTINUE && next != null) {
            next.handle(request, response);
        }
        // Runs after any beforeHandle result here; in Restlet a STOP result skips afterHandle.
        afterHandle(request, response);
    }

    /**
     * @return {@link #CONTINUE}: the call goes on to the next Restlet
     */
    protected int beforeHandle(Request request, Response response) {
        return CONTINUE;
    }

    /**
     * Runs after the next Restlet handled the call; nothing by default.
     */
    protected void afterHandle(Request request, Response response) {
    }
}
