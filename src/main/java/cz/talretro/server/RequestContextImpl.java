/*
 * Holds the user context for one request and the services opened during it, and tears them down in
 * close(). Services registered with addService are closed in insertion order. After each one
 * closes, its session manager is asked for DAOs still registered, and any it reports are mailed
 * through Fixopia together with the current request URL. The company context is always taken from
 * the user context, and closing ends by invalidating the user's project helper cache.
 */
package cz.talretro.server;

import cz.softeu.fixopia.Fixopia;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.RequestContext;
import cz.talretro.api.UserContext;
import cz.talretro.dao.WSSessionManager;
import cz.talretro.net.server.HttpCurrentRequest;
import cz.talretro.service.WSBaseService;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestContextImpl implements RequestContext {

	private static final Logger LOG = LoggerFactory.getLogger(RequestContextImpl.class);

	private UserContext userContext;

	private Collection<WSBaseService> services;

	public RequestContextImpl(final UserContext userContext) {
		this.services = new ArrayList<>();
		this.userContext = userContext;

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Starting service for '%s' in '%s'", userContext.getUser().getUsername(), getCompanyContext().getKey()));
		}
	}

	public void addService(final WSBaseService service) {
		services.add(service);
	}

	public void close() {
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Closing service for '%s' in '%s'", userContext.getUser().getUsername(), getCompanyContext().getKey()));
		}

		for (WSBaseService service : services) {
			// The session manager is fetched before close() so it is still at hand for the check
			// that follows the close.
			final WSSessionManager sm = service.getMasterVoBL().getSessionManager();
			service.close();
			String orphanedDaos = sm.checkNoDaoRegistered();
			if (orphanedDaos != null) {
				final HttpServletRequest request = HttpCurrentRequest.getCurrentRequest();
				// Without a current HTTP request or its URL, the orphan report is dropped and
				// nothing is mailed; e.g. orphans "A" on a request with query "x=1" give "Orphaned
				// DAOs closed: A", a newline, then "Request URL: <url>?x=1".
				if (request != null && request.getRequestURL() != null) {
					orphanedDaos = "Orphaned DAOs closed: " + orphanedDaos + "\n";
					orphanedDaos += "Request URL: " + request.getRequestURL();
					if (request.getQueryString() != null) {
						orphanedDaos += "?" + request.getQueryString();
					}
					Fixopia.sendErrorMail(new Throwable(orphanedDaos));
				}
			}
		}
		getCompanyContext().getProjectHelper(userContext).invalidateCache();
	}

	@Override
	public CompanyContext getCompanyContext() {
		return userContext.getCompanyContext();
	}

	@Override
	public UserContext getUserContext() {
		return userContext;
	}
}
