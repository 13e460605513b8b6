package cz.talretro.net.server.services;

import cz.talretro.api.UserContext;
import cz.talretro.server.CompanyContextImpl;
import cz.talretro.vo.DatabaseInfo;

/**
 * The steps every request into a company takes before its own work.
 */
public final class ProcessTemplate {

    private ProcessTemplate() {
    }

    /**
     * Checks the user's access to the company, opens the company and logs the user in.
     *
     * @return the user's context in the company
     */
    public static UserContext getCompanyContext(CompanyManager companyManager, String companyId,
            TalreTroPrincipal user, String langCode) {
        // Access is checked before the company is opened, and the company is opened with the
        // DatabaseInfo that the check returns.
        DatabaseInfo di = companyManager.checkAccess(user, companyId, true);
        // The manager's company context must be a CompanyContextImpl, or this cast throws
        // ClassCastException.
        CompanyContextImpl context = (CompanyContextImpl) companyManager.getCompanyContext(companyId, di);
        return companyManager.getUserContext(context, user.getUserInfo(), langCode);
    }
}
