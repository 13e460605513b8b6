package cz.talretro.net.server.services;

import cz.talretro.server.activiti.WSActivitiRestServicesApplication;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.restlet.ext.servlet.ServletAdapter;

/**
 * The workflow REST application ({@link WSActivitiRestServicesApplication}) under
 * {@code /workflow/{company}/...}: the user authenticates as for {@link CompanyResource}, the
 * request goes with the user as its principal through the Restlet servlet adapter to the
 * application's inbound root. What the application throws (its licence check) is answered as
 * {@link RestExceptionMapper} maps it.
 */
public class WorkflowRestServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * The adapter is transient because the servlet is Serializable. It is created in init, once
     * per servlet instance.
     */
    private transient ServletAdapter adapter;

    @Override
    public void init() {
        adapter = new ServletAdapter(getServletContext());
        adapter.setNext(new WSActivitiRestServicesApplication().createInboundRoot());
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // Authentication runs before the application sees the request. A RuntimeException it
            // throws is answered through the mapper below.
            TalreTroPrincipal principal = CompanyResource.authenticate(request);
            // The wrapper changes only the principal; every other part of the request passes
            // through unchanged.
            adapter.service(new HttpServletRequestWrapper(request) {
                @Override
                public Principal getUserPrincipal() {
                    return principal;
                }
            }, response);
        } catch (RuntimeException e) {
            Response answer = new RestExceptionMapper().toResponse(e);
            response.setStatus(answer.getStatus());
            // Every header value is written as its String.valueOf text.
            answer.getMetadata().forEach((name, values) -> values.forEach(v -> response.addHeader(name, String.valueOf(v))));
            if (answer.getEntity() != null) {
                response.getWriter().write(answer.getEntity().toString());
            }
        }
    }
}
