/*
 * Authenticates a request that carries a plain API token. It reads the company from the request
 * path, looks up the token's hash in that company's database, and checks the owner and the user in
 * the central database. authenticate drives the steps. canonicalPath validates the path, companyId
 * cuts out the segment after /c, /v2/c or /v3/c, and findTokenOwner runs one SQL join. Format,
 * path, company or lookup failures raise 401, while a known token whose owner or user lacks rights
 * raises 403. The UserInfo returned is the central record of the token owner.
 */
package cz.talretro.server.apitoken;

import cz.talretro.api.NamedUserType;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.services.authn.ApiTokenAuthException;
import cz.talretro.net.server.services.authn.ApiTokenAuthFacade;
import cz.talretro.service.w.impl.ApiTokenBLImpl;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSServerUtil;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements API token authentication against the central and company databases.
 */
public class ApiTokenAuthFacadeImpl implements ApiTokenAuthFacade {

    private static final Logger LOG = LoggerFactory.getLogger(ApiTokenAuthFacadeImpl.class);

    private final CentralServerDatabase centralServerDatabase;
    private final ServerDbConnManager serverDbConnManager;

    /**
     * Both collaborators are fetched from FlexiContainer once, at construction.
     */
    public ApiTokenAuthFacadeImpl() {
        this.centralServerDatabase = FlexiContainer.getMainComponent(CentralServerDatabase.class);
        this.serverDbConnManager = FlexiContainer.getMainComponent(ServerDbConnManager.class);
    }

    @Override
    public UserInfo authenticate(String plainToken, HttpServletRequest request) throws ApiTokenAuthException {

        // The prefix check rejects malformed tokens before any database work.
        if (plainToken == null || !plainToken.startsWith("flexi_at_")) {
            LOG.debug("API token auth failed: invalid token format.");
            throw unauthorized("apiTokenAuthFailed");
        }

        // The path is validated before the company lookup; for example "/c/demo/faktura.json"
        // yields company "demo".
        final String canonicalPath = canonicalPath(request);
        final String companyId = companyId(canonicalPath);

        DatabaseInfo databaseInfo = centralServerDatabase.findDatabaseInfo(companyId);
        // A company that exists but is not established is treated the same as an unknown one.
        if (databaseInfo == null || !databaseInfo.isEstablished()) {
            LOG.debug("API token auth failed: unknown company '{}'.", companyId);
            throw unauthorized("apiTokenAuthFailed");
        }

        // Only the hash of the token reaches the query, never the plain value.
        final TokenOwner owner = findTokenOwner(databaseInfo, ApiTokenBLImpl.hashToken(plainToken),
                request.getMethod(), canonicalPath);
        if (owner == null) {
            LOG.debug("API token auth failed: token not found in company '{}'.", companyId);
            throw unauthorized("apiTokenAuthFailed");
        }
        // From here on the token is known, so failures are 403 rather than 401.
        if (owner.isDeleted() || owner.isSystemUser()) {
            LOG.debug("API token auth denied: owner '{}' is deleted or system user.", owner.getUserCode());
            throw forbidden("apiTokenAccessDenied");
        }
        // False when no endpoint row matches both the upper-cased method and the exact path.
        if (!owner.isEndpointAllowed()) {
            LOG.debug("API token auth denied: endpoint {} {} not allowed for owner '{}'.",
                    request.getMethod(), canonicalPath, owner.getUserCode());
            throw forbidden("apiTokenAccessDenied");
        }

        UserInfo userInfo = centralServerDatabase.findUser(owner.getUserCode());
        if (userInfo == null || userInfo.isBlocked() || userInfo.isSystemUser() || !userInfo.isApiAccessEnabled()) {
            LOG.debug("API token auth denied: user '{}' blocked or without API access.", owner.getUserCode());
            throw forbidden("apiTokenAccessDenied");
        }

        Long accessCount = centralServerDatabase.findAccessCount(userInfo, databaseInfo);
        // Both a missing count and zero mean the user has no access to this company.
        if (accessCount == null || accessCount == 0L) {
            LOG.debug("API token auth denied: user '{}' has no access to company '{}'.", owner.getUserCode(), companyId);
            throw forbidden("apiTokenAccessDenied");
        }

        // Read-only users may authenticate, but not for requests WSServerUtil classes as writes.
        if (userInfo.getUserType() == NamedUserType.READ_ONLY && WSServerUtil.isWriteReq(request)) {
            LOG.debug("API token auth denied: read-only user '{}' attempted write request.", owner.getUserCode());
            throw forbidden("apiTokenAccessDenied");
        }

        return userInfo;
    }

    private TokenOwner findTokenOwner(DatabaseInfo databaseInfo, String tokenHash, String method, String path) throws ApiTokenAuthException {
        // The left join still returns an active token's row when no endpoint matches, with
        // endpointallowed false; only the first row is read.
        final String sql = "select u.kod, u.deleted, u.systemuser, e.idapitokenendpoint is not null as endpointallowed "
                + "from wapitoken t "
                + "join wuzivatel u on u.iduzivatel = t.iduzivatel "
                + "left join wapitokenendpoint e on e.idapitoken = t.idapitoken "
                + "and e.httpmethod = ? and e.endpoint = ? "
                + "where t.tokenhash = ? and t.active = true";
        try (
                Connection connection = serverDbConnManager.getJDBCConnection(databaseInfo.getDbNazev());
                PreparedStatement statement = connection.prepareStatement(sql)) {

            // Locale.ROOT keeps upper-casing independent of the server's locale, e.g. "get"
            // becomes "GET".
            statement.setString(1, method.toUpperCase(Locale.ROOT));
            statement.setString(2, path);
            statement.setString(3, tokenHash);

            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                return new TokenOwner(rs.getString("kod"), rs.getBoolean("deleted"),
                        rs.getBoolean("systemuser"), rs.getBoolean("endpointallowed"));
            }

        } catch (SQLException e) {
            // Any SQL failure is logged with the database name and reported to the caller as a
            // plain 401.
            LOG.warn("API token lookup failed in company '{}'.", databaseInfo.getDbNazev(), e);
            throw unauthorized("apiTokenAuthFailed");
        }
    }

    /**
     * Both the raw URI without the context path and the servlet path info must pass isSafePath;
     * path info is preferred when present.
     */
    private String canonicalPath(HttpServletRequest request) throws ApiTokenAuthException {
        // Only plain company paths without encoded or relative segments are accepted
        final String rawPath = withoutContextPath(request, request.getRequestURI());
        String path = request.getPathInfo();
        if (path == null) {
            path = rawPath;
        }
        if (!isSafePath(rawPath) || !isSafePath(path) || companyPathPrefix(path) == null) {
            LOG.debug("API token auth failed: unsupported endpoint path '{}'.", path);
            throw unauthorized("apiTokenAuthFailed");
        }
        return path;
    }

    private String companyId(String path) throws ApiTokenAuthException {

        final String prefix = companyPathPrefix(path);
        if (prefix == null) {
            LOG.debug("API token auth failed: no company path prefix in '{}'.", path);
            throw unauthorized("apiTokenAuthFailed");
        }

        // The +1 skips the slash after the prefix: for "/v2/c/demo/x", start is 6, end is 10,
        // giving "demo"; for "/c/", start and end are both 3, so it is rejected.
        final int start = prefix.length() + 1;
        int end = path.indexOf('/', start);
        if (end < 0) {
            end = path.length();
        }
        if (end <= start) {
            LOG.debug("API token auth failed: empty company ID in path '{}'.", path);
            throw unauthorized("apiTokenAuthFailed");
        }
        return path.substring(start, end);
    }

    private String withoutContextPath(HttpServletRequest request, String path) {

        final String contextPath = request.getContextPath();
        // The context path is removed only when the path actually starts with it.
        if (contextPath != null && !contextPath.isEmpty() && path.startsWith(contextPath)) {
            return path.substring(contextPath.length());
        }
        return path;
    }

    private String companyPathPrefix(String path) {

        if (isCompanyPath(path, "/c")) {
            return "/c";
        }
        if (isCompanyPath(path, "/v2/c")) {
            return "/v2/c";
        }
        if (isCompanyPath(path, "/v3/c")) {
            return "/v3/c";
        }
        return null;
    }

    private boolean isCompanyPath(String path, String prefix) {
        // Requiring the trailing slash stops "/cx" from matching prefix "/c".
        return path.startsWith(prefix + "/");
    }

    private boolean isSafePath(String path) {

        // Encoded checks use the lower-cased copy, so "%2E" is rejected like "%2e"; dot segments
        // are rejected both inside the path and at its end.
        final String lowerPath = path.toLowerCase(Locale.ROOT);
        return path.startsWith("/")
                && !path.contains("//")
                && path.indexOf(';') < 0
                && path.indexOf('\\') < 0
                && !lowerPath.contains("%2f")
                && !lowerPath.contains("%5c")
                && !lowerPath.contains("%2e")
                && !path.contains("/./")
                && !path.contains("/../")
                && !path.endsWith("/.")
                && !path.endsWith("/..");
    }

    /**
     * 401 is for a token or path that cannot be resolved.
     */
    private ApiTokenAuthException unauthorized(String message) {
        return new ApiTokenAuthException(401, message);
    }

    /**
     * 403 is for a token that resolved but whose owner may not use this endpoint.
     */
    private ApiTokenAuthException forbidden(String message) {
        return new ApiTokenAuthException(403, message);
    }

    /**
     * Immutable holder for the one result row read by findTokenOwner.
     */
    private static final class TokenOwner {

        private final String userCode;
        private final boolean deleted;
        private final boolean systemUser;
        private final boolean endpointAllowed;

        private TokenOwner(String userCode, boolean deleted, boolean systemUser, boolean endpointAllowed) {
            this.userCode = userCode;
            this.deleted = deleted;
            this.systemUser = systemUser;
            this.endpointAllowed = endpointAllowed;
        }

        private String getUserCode() {
            return userCode;
        }

        private boolean isDeleted() {
            return deleted;
        }

        private boolean isSystemUser() {
            return systemUser;
        }

        private boolean isEndpointAllowed() {
            return endpointAllowed;
        }
    }
}
