package cz.talretro.net.server.services;

import cz.talretro.api.CompanyContext;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.UserContext;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.server.CompanyContextImpl;
import cz.talretro.server.TalreTroCompanyFactory;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.License;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The open companies of the server: checks a user's access to a company, keeps one company
 * context per company and logs users into it.
 */
public class CompanyManager {

    private static final Logger LOG = LoggerFactory.getLogger(CompanyManager.class);

    private final CentralServerDatabase centralDb;
    private final TalreTroCompanyFactory companyFactory;
    private final ServerConfiguration serverConfiguration;

    /**
     * Keyed by createCompanyKey, so companies with the same id in different installations get
     * separate contexts.
     */
    private final Map<String, CompanyContext> companies = new ConcurrentHashMap<>();

    public CompanyManager(CentralServerDatabase centralDb, TalreTroCompanyFactory companyFactory,
            ServerConfiguration serverConfiguration) {
        this.centralDb = centralDb;
        this.companyFactory = companyFactory;
        this.serverConfiguration = serverConfiguration;
    }

    /**
     * @return the company manager registered in the component container
     */
    public static CompanyManager instance() {
        return FlexiContainer.getMainComponent(CompanyManager.class);
    }

    /**
     * Key of a company among the companies of all installations, e.g. "3f2a...:demo".
     */
    public static String createCompanyKey(String instanceId, String companyId) {
        // For example, instance "i1" and company "demo" give "i1:demo".
        return instanceId + ':' + companyId;
    }

    /**
     * Checks that the user may open the company.
     *
     * @param requireEstablished refuse a company whose database is not ready to use
     * @return the company
     * @throws WebApplicationException 404 when there is no such company (or it is not ready and
     *         that is required), 403 when the user is blocked or has no access to it
     */
    public DatabaseInfo checkAccess(TalreTroPrincipal user, String companyId, boolean requireEstablished) {
        DatabaseInfo di = centralDb.findDatabaseInfo(companyId);
        // && binds tighter than ||, so a company that is not established is refused only when
        // requireEstablished is true.
        if (di == null || requireEstablished && !di.isEstablished()) {
            LOG.debug("Company '{}' not found or not established", companyId);
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        UserInfo userInfo = user.getUserInfo();
        Long accessCount = centralDb.findAccessCount(userInfo, di);
        // A null or zero access count both mean no access. A blocked user is refused even when the
        // count is positive.
        if (userInfo.isBlocked() || accessCount == null || accessCount == 0L) {
            LOG.debug("User '{}' has no access to company '{}'", user.getName(), companyId);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        return di;
    }

    /**
     * @return the context of the company, created on first use; a company already open gets the
     *         current central data (name, state, licence group) of {@code di}
     */
    public CompanyContext getCompanyContext(String companyId, DatabaseInfo di) {
        String instanceId = centralDb.getInstanceId();
        String key = createCompanyKey(instanceId, companyId);
        // A plain get comes first, so an existing context is refreshed and the factory is not
        // called for it.
        CompanyContext context = companies.get(key);
        if (context == null) {
            // computeIfAbsent lets only one of several concurrent first callers create the
            // context. A context created here is not refreshed.
            context = companies.computeIfAbsent(key,
                    k -> companyFactory.createCompanyContext(serverConfiguration, companyId, di, instanceId));
        } else {
            ((CompanyContextImpl) context).refreshDatabaseInfo(di);
        }
        return context;
    }

    /**
     * @return the user's context in the company; a user not yet logged in is logged in with the
     *         licence of the company's licence group
     * @throws PaymentRequiredException when the licence of the group cannot be verified
     */
    public UserContext getUserContext(CompanyContextImpl companyContext, UserInfo user, String langCode) {
        // An existing login is reused as it is. langCode and the licence are used only on the
        // first login.
        UserContext userContext = companyContext.getUserContext(user.getUsername());
        if (userContext != null) {
            return userContext;
        }
        License license;
        try {
            license = CsLicenseHelper.loadGroupLicense(companyContext.getCompanyIdCsSkupina());
        } catch (VerificatorException e) {
            LOG.warn("Licence of group {} cannot be verified: {}", companyContext.getCompanyIdCsSkupina(), e.getMessage());
            // A licence that cannot be verified becomes PaymentRequiredException, carrying the
            // verifier's message.
            throw new PaymentRequiredException(e.getMessage());
        }
        return companyContext.login(user, langCode, license, null, false);
    }
}
