package cz.talretro.net.connector;

/**
 * Credentials of the user the current thread works for. The server binds them when it has
 * authenticated a request and unbinds them when the request ends.
 */
public final class PreferredAuthenticator {

    /**
     * Each thread sees only its own binding. A pooled thread keeps it until set(null), which
     * ThreadBindingsFilter calls when a request ends.
     */
    private static final ThreadLocal<Authenticator> CURRENT = new ThreadLocal<>();

    private PreferredAuthenticator() {
    }

    /**
     * @return credentials of the current thread's user, or null when none are bound
     */
    public static Authenticator get() {
        return CURRENT.get();
    }

    /**
     * Binds the credentials to the current thread; null unbinds them.
     */
    public static void set(Authenticator authenticator) {
        if (authenticator == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(authenticator);
        }
    }
}
