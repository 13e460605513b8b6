package cz.talretro.net.server.services;

import cz.talretro.api.RequestContext;
import cz.talretro.api.RequestContextProvider;
import cz.talretro.api.UserContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes the request contexts opened while serving an HTTP request. Installed as a servlet
 * filter: the contexts registered by the current thread are closed, in the order they were
 * registered, when the request ends, also when it failed.
 */
public class RequestContextCleaner implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(RequestContextCleaner.class);

    /**
     * Servlet threads serve many requests, so each list must be emptied at the end of every
     * request. closeAll() does this from the filter.
     */
    private static final ThreadLocal<List<RequestContext>> CONTEXTS = ThreadLocal.withInitial(ArrayList::new);

    /**
     * Registers a request context to be closed when the current request ends.
     */
    public static void addRequestContext(RequestContext requestContext) {
        CONTEXTS.get().add(requestContext);
    }

    /**
     * @return the request context this thread already opened for the user context, or a new one
     *         from the provider, registered to be closed when the request ends
     */
    public static RequestContext getRequestContext(RequestContextProvider provider, UserContext userContext) {
        for (RequestContext rc : CONTEXTS.get()) {
            // Each user context gets at most one request context per thread. A null user context
            // never matches, so it always gets a new context.
            if (rc.getUserContext() != null && rc.getUserContext().equals(userContext)) {
                return rc;
            }
        }
        RequestContext rc = provider.getRequestContext(userContext);
        addRequestContext(rc);
        return rc;
    }

    /**
     * Closes and forgets all request contexts registered by the current thread. A context that
     * fails to close is logged and the rest are still closed.
     */
    public static void closeAll() {
        List<RequestContext> contexts = CONTEXTS.get();
        // The list is detached before closing. A context registered while closing then goes to a
        // fresh list instead of the one being iterated, and the thread starts empty even if a
        // close throws an Error.
        CONTEXTS.remove();
        for (RequestContext rc : contexts) {
            try {
                rc.close();
            } catch (RuntimeException e) {
                LOG.error("Closing request context failed: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        try {
            chain.doFilter(request, response);
        } finally {
            // In finally, so the contexts are closed also when the request failed.
            closeAll();
        }
    }

    @Override
    public void destroy() {
    }
}
