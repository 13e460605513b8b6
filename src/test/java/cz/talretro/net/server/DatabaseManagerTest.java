/*
 * Tests DatabaseManager on the central database schema in PostgreSQL. A user can open a company
 * only after an access row exists, and users of another license group are found only by a user who
 * manages all. setUp opens CentralServerDatabase twice, seeds a second group and the company
 * c11_firma, and clears that company's access rows. sql runs one statement with string parameters,
 * and user writes a user through the central database. Static fields share the connection manager,
 * the central database and the manager across tests, and test rows use names starting with c11_.
 */
package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.ws.rs.WebApplicationException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Users, companies and access of the central database on the local PostgreSQL of
 * bin/local-postgres.sh (settings from the PG* variables it exports; skipped without them).
 */
class DatabaseManagerTest {

    private static ServerDbConnManager conns;
    private static CentralServerDatabase central;
    private static DatabaseManager manager;

    @BeforeAll
    static void setUp() throws Exception {
        assumeTrue(System.getenv("PGHOST") != null, "no database settings: eval \"$(bin/local-postgres.sh)\"");
        // The URL names no database; each connection picks one by name, as sql does with
        // PGDATABASE.
        conns = new ServerDbConnManager(String.format("jdbc:postgresql://%s:%s/", System.getenv("PGHOST"),
                System.getenv("PGPORT")), System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
        central = new CentralServerDatabase(conns, System.getenv("PGDATABASE"));
        central.open();
        central.open(); // the schema script runs on every start
        manager = new DatabaseManager(central, null);
        sql("insert into cs_skupina (kod) values ('c11_other') on conflict do nothing");
        // Access rows are cleared each run, so the first request in companyOpensOnlyWithAccess is
        // refused even if an earlier run granted access.
        sql("delete from cs_pristup where dbnazev = 'c11_firma'");
        // on conflict do nothing keeps the seeding repeatable, and an existing company keeps its
        // stored values.
        sql("insert into cs_firma (dbnazev, nazev, skupina, stav) values ('c11_firma', 'Firma', 'default', 'ESTABLISHED') "
                + "on conflict (dbnazev) do nothing");
    }

    private static void sql(String sql, String... params) throws Exception {
        try (Connection con = conns.getJDBCConnection(System.getenv("PGDATABASE"));
             PreparedStatement ps = con.prepareStatement(sql)) {
            // Parameters are bound in order from JDBC index 1, all as strings.
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    private static UserInfo user(String username, String group, boolean manageAll) {
        UserInfo u = new UserInfo();
        u.setUsername(username);
        u.setLicenseGroup(new OpaqueId(group));
        u.setManageAll(manageAll);
        // Users are written straight into the central database, bypassing the manager under test.
        central.createOrUpdateUserInternal(u);
        return u;
    }

    @Test
    void companyOpensOnlyWithAccess() throws Exception {
        TalreTroPrincipal jan = new TalreTroPrincipal(user("c11_jan", "default", false));

        WebApplicationException refused = assertThrows(WebApplicationException.class,
                () -> manager.getDatabaseInfo(jan, "c11_firma", true));
        // With no access row, the manager throws a WebApplicationException whose response status
        // is 403 Forbidden.
        assertEquals(403, refused.getResponse().getStatus());

        sql("insert into cs_pristup (username, dbnazev) values (?, ?)", "c11_jan", "c11_firma");
        DatabaseInfo di = manager.getDatabaseInfo(jan, "c11_firma", true);
        assertEquals("Firma", di.getNazev());
        assertEquals(new OpaqueId("default"), di.getLicenseGroup());
        assertTrue(di.isEstablished());
        // The seeded group default must also be the group that the central database reports as its
        // default.
        assertEquals(central.getDefaultGroup(), di.getLicenseGroup());
    }

    @Test
    void usersOfAnotherGroupAreSeenOnlyByUsersManagingAll() {
        user("c11_cizi", "c11_other", false);
        // A plain user of group default cannot see a user of c11_other and gets null, while a user
        // with manageAll set finds the same user.
        assertNull(manager.findUser(new TalreTroPrincipal(user("c11_eva", "default", false)), "c11_cizi"));
        assertEquals("c11_cizi", manager.findUser(new TalreTroPrincipal(user("c11_admin", "default", true)), "c11_cizi").getUsername());
    }
}
