package cz.talretro.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Pomocne metody pro pozadavky HTTP serveru.
 */
public final class WSServerUtil {

    private WSServerUtil() {
    }

    /**
     * @return true, kdyz pozadavek muze menit data, tj. jeho metoda neni bezpecna ve smyslu HTTP
     *         (GET, HEAD, OPTIONS a TRACE jen ctou)
     */
    public static boolean isWriteReq(HttpServletRequest request) {
        String method = request.getMethod();
        return !("GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method)
                || "OPTIONS".equalsIgnoreCase(method) || "TRACE".equalsIgnoreCase(method));
    }
}
