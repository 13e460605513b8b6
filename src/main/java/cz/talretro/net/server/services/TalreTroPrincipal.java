package cz.talretro.net.server.services;

import cz.talretro.vo.UserInfo;

import java.security.Principal;

/**
 * The authenticated user of a request: the central-server user.
 */
public class TalreTroPrincipal implements Principal {

    private final UserInfo userInfo;

    public TalreTroPrincipal(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * @return the username
     */
    @Override
    public String getName() {
        // Both getName and toString read the username of the UserInfo given to the constructor.
        return userInfo.getUsername();
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        return getName();
    }
}
