package cz.talretro.net.server;

import cz.talretro.util.FlexiContainer;

/**
 * Access to the server's {@link DatabaseManager}.
 */
public final class DatabaseManagerFactory {

    private DatabaseManagerFactory() {
    }

    /**
     * @return the database manager registered in the component container
     */
    public static DatabaseManager instance() {
        // Holds a manager only after TalreTroServer.start has registered one.
        return FlexiContainer.getMainComponent(DatabaseManager.class);
    }
}
