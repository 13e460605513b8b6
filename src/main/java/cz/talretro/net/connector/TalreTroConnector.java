package cz.talretro.net.connector;

import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserInfo;

import java.util.List;

/**
 * Operations of the central server on users and their access to companies, made on behalf of
 * the user given by the authenticator.
 */
public interface TalreTroConnector {

    /**
     * Gives each of the users access to the company.
     *
     * @return how many users got access
     */
    int createUsersWithAccess(List<UserInfo> users, DatabaseInfo company, Authenticator authenticator);

    /**
     * Takes the user's access to the company away.
     */
    void deleteUserFromCompany(String username, DatabaseInfo company, Authenticator authenticator);
}
