package cz.talretro.net.server.services.authn;

import cz.talretro.vo.UserInfo;

import javax.servlet.http.HttpServletRequest;

/**
 * Authentication of a REST request by an API token (sent instead of a password).
 */
public interface ApiTokenAuthFacade {

    /**
     * @param plainToken the token as the client sent it
     * @param request the request, whose method and path the token must allow
     * @return the central user the token belongs to
     * @throws ApiTokenAuthException when the token is unknown (401) or gives no access (403)
     */
    UserInfo authenticate(String plainToken, HttpServletRequest request) throws ApiTokenAuthException;
}
