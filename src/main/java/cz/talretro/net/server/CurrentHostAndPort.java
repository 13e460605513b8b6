package cz.talretro.net.server;

import javax.servlet.http.HttpServletRequest;

/**
 * Host and port under which the client reached the server in the current request, for links
 * that point back to the server.
 */
public final class CurrentHostAndPort {

    private CurrentHostAndPort() {
    }

    /**
     * @return e.g. "example.org:5434", from the Host header of the current request (without it,
     *         the server name and port); null outside a request
     */
    public static String get() {
        HttpServletRequest request = HttpCurrentRequest.getCurrentRequest();
        // Null on threads that serve no HTTP request, e.g. during start.
        if (request == null) {
            return null;
        }
        // The header is returned as sent, with a port only if the client gave one; the fallback
        // always adds the port.
        String host = request.getHeader("Host");
        if (host != null && !host.isEmpty()) {
            return host;
        }
        return request.getServerName() + ":" + request.getServerPort();
    }
}
