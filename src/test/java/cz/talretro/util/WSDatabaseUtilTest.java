/*
 * Checks WSDatabaseUtil.blockingQuery with two live connections. One connection sets its
 * PostgreSQL application_name to an action and a user joined by a colon. The other asks whether an
 * action of the same group is running in another session.
 */
package cz.talretro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cz.talretro.vo.UserAction;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Colliding actions of other sessions, on the local PostgreSQL of bin/local-postgres.sh (skipped
 * without its PG* variables).
 */
class WSDatabaseUtilTest {

    /**
     * Opens a new connection from the PG* variables on each call, so the two sessions below are
     * distinct.
     */
    private static Connection connect() throws Exception {
        return DriverManager.getConnection(String.format("jdbc:postgresql://%s:%s/%s", System.getenv("PGHOST"),
                System.getenv("PGPORT"), System.getenv("PGDATABASE")), System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
    }

    @Test
    void actionOfTheGroupRunningElsewhereBlocks() throws Exception {
        // There is no @BeforeAll here, so the assumption sits inside the test and skips it when
        // PGHOST is unset.
        assumeTrue(System.getenv("PGHOST") != null, "no database settings: eval \"$(bin/local-postgres.sh)\"");
        List<String> skupina = List.of("POZAD-VYDEJ", "PREP-SKL");
        try (Connection running = connect(); Connection mine = connect()) {
            // The name is split at the colon into the action and the user name, as the assertions
            // below show.
            running.createStatement().execute("set application_name = 'PREP-SKL:novak'");
            // The asked action and PREP-SKL belong to the same group, so the other session's
            // PREP-SKL blocks it.
            UserAction blocking = new WSDatabaseUtil(mine).blockingQuery("POZAD-VYDEJ", skupina);
            assertEquals("PREP-SKL", blocking.getAction());
            assertEquals("novak", blocking.getUsername());
            // An action that is not in the group is never blocked by the group's actions.
            assertNull(new WSDatabaseUtil(mine).blockingQuery("PREP-OBRATY", skupina));

            // Once the other session clears its name, nothing blocks the action any more.
            running.createStatement().execute("set application_name = ''");
            assertNull(new WSDatabaseUtil(mine).blockingQuery("POZAD-VYDEJ", skupina));
        }
    }
}
