package cz.talretro.net.server;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;

import java.util.Objects;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * The central data of the server as a logged-in user may see them: users, companies, the
 * default licence group, and the server configuration.
 */
public class DatabaseManager {

    private final CentralServerDatabase centralServerDatabase;
    private final ServerConfiguration serverConfiguration;

    public DatabaseManager(CentralServerDatabase centralServerDatabase, ServerConfiguration serverConfiguration) {
        this.centralServerDatabase = centralServerDatabase;
        this.serverConfiguration = serverConfiguration;
    }

    public CentralServerDatabase getCentralServerDatabase() {
        return centralServerDatabase;
    }

    public ServerConfiguration getServerConfiguration() {
        return serverConfiguration;
    }

    /**
     * @return the licence group of users and companies that were given none
     */
    public OpaqueId getDefaultIdCsSkupina() {
        return centralServerDatabase.getDefaultGroup();
    }

    /**
     * @return the user, or null when there is none of that name or the logged-in user may not see
     *         it: a user sees only the users of its own licence group unless it manages all
     */
    public UserInfo findUser(TalreTroPrincipal loggedUser, String username) {
        UserInfo user = centralServerDatabase.findUser(username);
        // A missing user and a hidden one both give null, so callers cannot tell them apart.
        if (user == null) {
            return null;
        }
        UserInfo logged = loggedUser.getUserInfo();
        // Objects.equals lets two users with no licence group (both null) see each other.
        if (logged.isManageAll() || Objects.equals(logged.getLicenseGroup(), user.getLicenseGroup())) {
            return user;
        }
        return null;
    }

    /**
     * @param checkAccess refuse the company when the logged-in user has no access to it and does
     *        not manage all
     * @return the company
     * @throws WebApplicationException 404 when there is no such company, 403 when access is
     *         checked and refused
     */
    public DatabaseInfo getDatabaseInfo(TalreTroPrincipal loggedUser, String companyId, boolean checkAccess) {
        DatabaseInfo di = centralServerDatabase.findDatabaseInfo(companyId);
        // A missing company gives 404 before any access check, also when checkAccess is false.
        if (di == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        // Users who manage all never reach the access query.
        if (checkAccess && !loggedUser.getUserInfo().isManageAll()) {
            Long count = centralServerDatabase.findAccessCount(loggedUser.getUserInfo(), di);
            // A null count is refused like zero.
            if (count == null || count == 0L) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
        }
        return di;
    }
}
