package cz.talretro.client;

import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.util.FlexiContainer;

/**
 * Access of the program to its own server: the credentials calls are made with and the state of
 * the server.
 */
public final class TalreTroClient {

    /**
     * Volatile, so a state stored by one thread is seen by the others without locking. Concurrent
     * first calls may each read the database; the last write wins.
     */
    private static volatile ServerInfo serverInfo;

    private TalreTroClient() {
    }

    /**
     * @return credentials of the user the current thread works for; central-server calls are made
     *         on that user's behalf
     */
    public static Authenticator getAuthenticator() {
        return PreferredAuthenticator.get();
    }

    /**
     * @param refresh read the state again instead of using the one read before
     * @return the state of the server
     */
    public static ServerInfo getServerInfo(boolean refresh) {
        // The field is read once, so the check and the return use the same object even if another
        // thread replaces it.
        ServerInfo info = serverInfo;
        // Once initialized, a server stays initialized, so only a "not yet" answer is read again.
        if (info == null || refresh && !info.isInitialized()) {
            CentralServerDatabase db = FlexiContainer.getMainComponent(CentralServerDatabase.class);
            // The server counts as initialized as soon as the central database has any user.
            info = new ServerInfo(db.hasUsers());
            serverInfo = info;
        }
        return info;
    }

    /**
     * State of the server.
     */
    public static final class ServerInfo {

        private final boolean initialized;

        ServerInfo(boolean initialized) {
            this.initialized = initialized;
        }

        /**
         * @return whether the first administrator has been created
         */
        public boolean isInitialized() {
            return initialized;
        }
    }
}
