/*
 * Builds the Restlet entry point for the Activiti REST API, where every incoming call passes a
 * company filter, then the JSONP filter, then the resource router. The filter takes the company id
 * from the second path segment and checks the caller's access and licence for that company. It
 * then builds a request context with a base service, makes sure the workflow engine is started,
 * and binds that service and the caller's name to the current thread. A second context registered
 * with RequestContextCleaner commits and closes the service and clears this thread state when it
 * is closed.
 */
package cz.talretro.server.activiti;

import cz.talretro.WSProject;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.RequestContext;
import cz.talretro.api.UserContext;
import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.WSHibernateUtil;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.ProcessTemplate;
import cz.talretro.net.server.services.RequestContextCleaner;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.server.CompanyContextImpl;
import cz.talretro.server.RequestContextImpl;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WorkflowManager;
import cz.talretro.service.activiti.ActivitiBaseServices;
import cz.talretro.service.activiti.FlexiBeeExpression;
import cz.talretro.vo.DatabaseInfo;

import java.util.Locale;

import org.activiti.rest.api.ActivitiUtil;
import org.activiti.rest.api.DefaultResource;
import org.activiti.rest.api.WSActivitiUtilProvider;
import org.activiti.rest.application.ActivitiRestApplication;
import org.activiti.rest.application.RestServicesInit;
import org.activiti.rest.filter.JsonpFilter;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.engine.adapter.HttpRequest;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;

public class WSActivitiRestServicesApplication extends ActivitiRestApplication {
	static {

		// Runs once when the class is loaded, so the provider is already installed before any
		// request reaches the resources.
		ActivitiUtil.setActivitiProvider(new WSActivitiUtilProvider());
		FlexiBeeExpression.isDesktop = false;
	}

	/**
	 * Creates a root Restlet that will receive all incoming calls.
	 */
	@Override
	public synchronized Restlet createInboundRoot() {
		Router router = new Router(getContext());

		// Paths that match no attached resource fall through to DefaultResource.
		router.attachDefault(DefaultResource.class);

		RestServicesInit.attachResources(router);

		JsonpFilter jsonpFilter = new JsonpFilter(getContext());
		jsonpFilter.setNext(router);

		// Chain order is this filter, then jsonpFilter, then the router, so access checks and
		// context setup happen before any resource runs.
		Filter myFilter = new Filter(getContext()) {
			@Override
			protected int beforeHandle(Request request, Response response) {

				// Index 1 is the second path segment; a path with fewer segments makes get(1)
				// throw before any check runs.
				String companyId = (String) request.getResourceRef()
						.getSegments().get(1);

				// The cast assumes a server-side HTTP call, whose principal is the authenticated
				// TalreTroPrincipal.
				HttpRequest httpRequest = (HttpRequest) request;

				TalreTroPrincipal user = (TalreTroPrincipal) httpRequest
						.getHttpCall().getUserPrincipal();

				CompanyManager companyManager = CompanyManager.instance();

				// check access
				CurrentInstanceCompanyKeys.setCompanyId(companyId);
				// The company id is stored first, so it is already set when the access and licence
				// checks below run.
				DatabaseInfo databaseInfo = companyManager.checkAccess(user,
						companyId, true);

				// The three licence checks use the same licence group and run in order before any
				// context is created.
				CsLicenseHelper.instance(databaseInfo.getLicenseGroup())
						.checkRestApi(false);

				CsLicenseHelper.instance(databaseInfo.getLicenseGroup())
						.checkWriteEnabled(false);

				CsLicenseHelper.instance(databaseInfo.getLicenseGroup())
						.checkWorkflowAccess();

				final CompanyContext context = companyManager.getCompanyContext(
						companyId, databaseInfo);

				final Locale locale = LocaleResolver.getLocale(null);
				final UserContext userContext = ProcessTemplate
						.getCompanyContext(companyManager, companyId, user,
								locale.getLanguage());

				CurrentInstanceCompanyKeys.setInstanceId(context
						.getInstanceId());
				// Appending the company id to the base reference lets the router match the rest of
				// the path after the company segment.
				request.getResourceRef().getBaseRef().addSegment(companyId);

				try {
	
					RequestContextImpl requestContext = new RequestContextImpl(
							userContext);

					WSProject project = ((CompanyContextImpl) context)
							.getProject(userContext);

					WSBaseService baseService = new WSBaseService(
							4002, null, project);

					requestContext.addService(baseService);

					// Registered before the workflow start, so the cleaner holds this context even
					// if ensureStart throws.
					RequestContextCleaner.addRequestContext(requestContext);
					
					// make sure the workflow engine is started
					WorkflowManager wf = (WorkflowManager) context
							.getWorkflowManager();

					wf.ensureStart(baseService);
					
					

					// This context only carries cleanup, so both getters return null and all the
					// work is in close.
					RequestContextCleaner
							.addRequestContext(new RequestContext() {

								@Override
								public UserContext getUserContext() {
									return null;
								}

								@Override
								public CompanyContext getCompanyContext() {
									return null;
								}

								@Override
								public void close() {
									try {
										// Reads the service bound by setCurrent below and commits
										// its changes before closing it.
										WSBaseService baseService = ActivitiBaseServices
												.getCurrent();
										if (baseService != null) {
											baseService.getMasterVoBL()
													.commit();
											baseService.close();
										}
									} catch (WSDaoException e) {
										throw new RuntimeException(e);
									} finally {
										// Runs even if commit fails, so the Hibernate session, the
										// bound service and the Activiti user id never outlive the
										// request.
										WSHibernateUtil
												.getDefaultHibernateUtil()
												.closeCurrentSession();
										ActivitiBaseServices.clear();
										ActivitiUtil.getIdentityService()
												.setAuthenticatedUserId(null);
									}
								}
							});

					// The service is bound only after cleanup is registered, so whatever is bound
					// here is cleared by that close.
					ActivitiBaseServices.setCurrent(baseService);

					ActivitiUtil.getIdentityService().setAuthenticatedUserId(
							user.getName());

				} catch (WSBusinessException e) {
					// beforeHandle cannot throw checked exceptions, so business failures are
					// wrapped.
					throw new RuntimeException(e);
				}

				// Restlet's Filter returns CONTINUE here by default, passing the call on to
				// jsonpFilter.
				return super.beforeHandle(request, response);
			}

			@Override
			protected void afterHandle(Request request, Response response) {
				super.afterHandle(request, response);
			}

		};
		myFilter.setNext(jsonpFilter);

		return myFilter;
	}
	
	public void initializeAuthentication() {
		
	}
	
	/**
	 * Returns an empty string for every request; the filter takes the user from the HTTP call's
	 * principal instead.
	 */
	public String authenticate(Request request, Response response) {
		return "";
	}
	
}
