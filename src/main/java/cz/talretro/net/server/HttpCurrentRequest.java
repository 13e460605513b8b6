package cz.talretro.net.server;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HTTP request being served by the current thread. Installed as a servlet filter in front of
 * the REST resources: it binds the request and response for the time the request is handled and
 * unbinds them afterwards, so code deep in the evidence helpers can read the URL, query string and
 * headers of the request it serves.
 */
public class HttpCurrentRequest implements Filter {

    /**
     * Each serving thread has its own binding; threads started from a request do not see it.
     */
    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

    private static final ThreadLocal<HttpServletResponse> CURRENT_RESPONSE = new ThreadLocal<>();

    /**
     * @return the request served by this thread, or null outside an HTTP request
     */
    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    /**
     * @return the response of the request served by this thread, or null outside an HTTP request
     */
    public static HttpServletResponse getCurrentResponse() {
        return CURRENT_RESPONSE.get();
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The casts throw ClassCastException for a request that is not HTTP.
        CURRENT_REQUEST.set((HttpServletRequest) request);
        CURRENT_RESPONSE.set((HttpServletResponse) response);
        try {
            // Bound before the rest of the chain, so later filters and the resources can read it.
            chain.doFilter(request, response);
        } finally {
            // Pooled threads serve other requests next, so nothing may stay bound.
            CURRENT_REQUEST.remove();
            CURRENT_RESPONSE.remove();
        }
    }

    @Override
    public void destroy() {
    }
}
