/*
 * Each request first goes through admin(), which authenticates and rejects users who do not manage
 * all companies, and then picks a job by the path segment. GET strips an optional .json suffix to
 * choose both the job and the output format; POST matches the segment as given and answers with an
 * empty 200. Jobs tied to a company call userContext(), which opens dbNazev for the request using
 * the principal that admin() stored. Checked SQL and server errors of POST jobs are rethrown
 * unchecked.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.DataType;
import cz.talretro.api.UserContext;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.server.AdminHelperImpl;
import cz.talretro.server.changes.HooksHelperImpl;
import cz.talretro.service.LicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSServerException;
import cz.talretro.service.WSServerRTException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.CompanyInfo;
import cz.talretro.vo.UserInfo;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The jobs of {@link AdminHelperImpl} for the server's admins (users who manage all companies)
 * under {@code /admin/{segment}[.json]}, named by ROUTES.md; a job on a company takes it as
 * {@code dbNazev}.
 */
@Path("admin/{segment}")
public class AdminResource extends QueryParameters {

    @Context
    private HttpServletRequest servletRequest;

    /**
     * Set by admin() on each call; userContext() reads it, so admin() must run first.
     */
    private TalreTroPrincipal principal;

    public AdminResource(@Context UriInfo uriInfo) {
        super(uriInfo.getQueryParameters());
    }

    @GET
    public Response get(@PathParam("segment") String segment) throws WSBusinessException {
        // Runs before the segment is matched, so even an unknown segment is refused to a non-admin
        // rather than answered with 404.
        AdminHelperImpl admin = admin();
        Object result;
        // "can-use-username.json" selects can-use-username here and JSON output below.
        switch (segment.replaceFirst("\\.json$", "")) {
            case "typ-org-infos":
                result = admin.getTypOrgInfos(LocaleResolver.getLocale(text("locale")), new LicenseHelper());
                break;
            case "can-use-username":
                result = admin.canUseUsername(text("userName"));
                break;
            case "find-users-in-database":
                // Also makes dbNazev the request's company, whose id is then looked up in the
                // central database.
                UserContext uc = userContext();
                result = admin.findUsersInDatabase(FlexiContainer.getMainComponent(CentralServerDatabase.class)
                        .findDatabaseInfo(uc.getCompanyContext().getCompanyId()), uc);
                break;
            default:
                throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        // A job that returns null gets an empty 200; otherwise the output is JSON for a .json
        // segment and XML for any other.
        return result == null ? Response.ok().build()
                : ResultWriter.write(result, segment.endsWith(".json") ? DataType.json : DataType.xml);
    }

    @POST
    public Response post(@PathParam("segment") String segment) throws WSBusinessException {
        AdminHelperImpl admin = admin();
        try {
            // Matched without stripping .json, so a POST segment with that suffix answers 404.
            switch (segment) {
                case "initialize-testing":
                    // Called only for its effect: the job runs with dbNazev open as the request's
                    // company.
                    userContext();
                    admin.initializeTesting(servletRequest, HooksHelperImpl.INSTANCE);
                    break;
                case "send-reset-token-email":
                    // resetLink may be absent, and validTo is passed on as epoch milliseconds.
                    admin.sendResetTokenEmail(LocaleResolver.getLocale(text("locale")), required(text("email"), "email"),
                            required(text("username"), "username"), required(text("token"), "token"), text("resetLink"),
                            required(date("validTo"), "validTo").getTime());
                    break;
                case "regenerate-company-uuid":
                    userContext();
                    // Try-with-resources closes the pooled connection, which hands it back to the
                    // pool for that database.
                    try (Connection con = FlexiContainer.getMainComponent(ServerDbConnManager.class)
                            .getJDBCConnection(text("dbNazev"))) {
                        admin.regenerateCompanyUuid(con);
                    }
                    break;
                case "initialize-demo-data":
                    // The company info passed in is a new, empty CompanyInfo.
                    admin.initializeDemoData(FlexiContainer.getMainComponent(CentralServerDatabase.class)
                            .findDatabaseInfo(userContext().getCompanyContext().getCompanyId()), new CompanyInfo());
                    break;
                case "set-company-name-from-settings":
                    admin.setCompanyNameFromSettings(text("dbNazev"), userContext());
                    break;
                case "deactivate-automations-after-restore":
                    admin.deactivateAutomationsAfterRestore(userContext());
                    break;
                case "create-or-update-company-user":
                    // Checked first, so a missing username is rejected before the UserInfo is
                    // filled; the returned value is not used.
                    required(text("username"), "username");
                    admin.createOrUpdateCompanyUser(fill(new UserInfo()), text("role"), userContext(), bool("deletedFlag"));
                    break;
                default:
                    throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
        } catch (SQLException | WSServerException e) {
            throw new WSServerRTException(e.getMessage(), e);
        }
        return Response.ok().build();
    }

    /**
     * @throws WebApplicationException 403 for a user who does not manage all companies
     */
    private AdminHelperImpl admin() {
        principal = CompanyResource.authenticate(servletRequest);
        // Only users flagged as managing all companies get past here.
        if (!principal.getUserInfo().isManageAll()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        // A new helper per request, built on the central database from the container.
        return new AdminHelperImpl(FlexiContainer.getMainComponent(CentralServerDatabase.class));
    }

    /**
     * @return the admin's context in the company {@code dbNazev}, which becomes the request's company
     */
    private UserContext userContext() {
        return CompanyResource.openRequestContext(principal, required(text("dbNazev"), "dbNazev")).getUserContext();
    }
}
