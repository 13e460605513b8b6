package cz.talretro.net.server.services;

import cz.talretro.api.UnauthorizedException;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.net.server.http.error.HttpErrorException;
import cz.talretro.service.UnsupportedOutputFormatException;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSBusinessRTException;
import cz.talretro.util.PaymentRequiredException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers a failed request with the HTTP status its exception carries and the exception's message
 * as plain text: the status of the first exception in the cause chain that has one (403 access
 * denied, 404 record not found, 402 licence, 401, 406, the {@link HttpErrorException}s), 400 for
 * other business errors (validation), 500 for the rest. A {@link WebApplicationException} keeps
 * its own response.
 */
@Provider
public class RestExceptionMapper implements ExceptionMapper<Throwable> {

    private static final Logger LOG = LoggerFactory.getLogger(RestExceptionMapper.class);

    @Override
    public Response toResponse(Throwable e) {
        // A WebApplicationException, such as the 404 for an unknown hook, is answered with its own
        // response and is not logged.
        if (e instanceof WebApplicationException) {
            return ((WebApplicationException) e).getResponse();
        }
        int status = statusOf(e);
        // Only server errors are logged as errors. Refusals go to debug with their status.
        if (status >= 500) {
            LOG.error("Request failed", e);
        } else {
            LOG.debug("Request refused with {}: {}", status, e.getMessage());
        }
        // A null message falls back to the exception's simple class name, so the body is never
        // empty.
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        return Response.status(status).entity(message).type("text/plain; charset=UTF-8").build();
    }

    static int statusOf(Throwable e) {
        // The outermost match wins. For example, an IllegalStateException wrapping a
        // WSObjectNotFoundException gives 404.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof PaymentRequiredException) {
                return ((PaymentRequiredException) t).getStatus();
            } else if (t instanceof WSAccessDeniedException) {
                return ((WSAccessDeniedException) t).getStatus();
            } else if (t instanceof WSObjectNotFoundException) {
                return ((WSObjectNotFoundException) t).getStatus();
            } else if (t instanceof UnsupportedOutputFormatException) {
                return ((UnsupportedOutputFormatException) t).getStatus();
            } else if (t instanceof UnauthorizedException) {
                return ((UnauthorizedException) t).getStatus();
            } else if (t instanceof HttpErrorException) {
                return ((HttpErrorException) t).getStatus();
            }
        }
        // The 400 depends on the top exception only. A WSBusinessException wrapped in another
        // RuntimeException gives 500.
        return e instanceof WSBusinessException || e instanceof WSBusinessRTException ? 400 : 500;
    }
}
