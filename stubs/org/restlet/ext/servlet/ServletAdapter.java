/*
 * Stand-in for the Restlet framework (org.restlet), which no Maven repository serves; written from
 * the calls of the servlet that runs WSActivitiRestServicesApplication only.
 */
package org.restlet.ext.servlet;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Reference;
import org.restlet.engine.adapter.Call;
import org.restlet.engine.adapter.HttpRequest;

/**
 * Runs a Restlet for the requests of a servlet: the resource reference is the path after the
 * servlet's path (relative to a base reference of the context and servlet path), the call carries
 * the request's user principal; the Restlet's response status and text are written back.
 */
public class ServletAdapter {

    private Restlet next;

    public ServletAdapter(ServletContext context) {
    }

    public void setNext(Restlet next) {
        this.next = next;
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Reference base = new Reference(request.getContextPath() + request.getServletPath(), null);
        String path = request.getPathInfo();
        HttpRequest call = new HttpRequest(new Reference(path != null ? path : "", base), new Call(request.getUserPrincipal()));
        Response answer = new Response();
        next.handle(call, answer);
        response.setStatus(answer.getStatus());
        if (answer.getEntity() != null) {
            // Always plain text in this stub; Restlet takes the content type from the entity's
            // media type.
            response.setContentType("text/plain; charset=UTF-8");
            response.getWriter().write(answer.getEntity());
        }
    }
}
