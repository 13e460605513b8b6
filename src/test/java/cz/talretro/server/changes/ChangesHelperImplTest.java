/*
 * Checks the change log through the ChangesHelperImpl singleton. setUp recreates t_adresar and
 * t_cenik and registers each one with changelog_sleduj, passing the table, the evidence path and
 * the id column. Each test reads the global version before its statements and lists changes from
 * the next version on. The switched-off test turns the log back on in finally, so the other test
 * still finds it enabled whatever order they run in.
 */
package cz.talretro.server.changes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.changes.ChangeList;
import cz.talretro.api.changes.ChangeType;
import cz.talretro.api.changes.ChangesHelper;
import cz.talretro.util.jdbc.Parameters;

import java.util.EnumSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The change log on the local PostgreSQL of bin/local-postgres.sh (settings from the
 * PG* variables it exports; skipped without them). Two evidence tables of the test carry the
 * change log trigger.
 */
class ChangesHelperImplTest {

    private static final ChangesHelper CHANGES = ChangesHelperImpl.INSTANCE;

    @BeforeAll
    static void setUp() throws Exception {
        assumeTrue(System.getenv("PGHOST") != null, "no database settings: eval \"$(bin/local-postgres.sh)\"");
        System.setProperty("hibernate.connection.url", String.format("jdbc:postgresql://%s:%s/%s",
                System.getenv("PGHOST"), System.getenv("PGPORT"), System.getenv("PGDATABASE")));
        System.setProperty("hibernate.connection.username", System.getenv("PGUSER"));
        System.setProperty("hibernate.connection.password", System.getenv("PGPASSWORD"));
        HibernateJdbc.doWithConnection(jdbc -> {
            for (EvidenceType e : EnumSet.of(EvidenceType.ADRESAR, EvidenceType.CENIK)) {
                // Table names come from the enum name, so ADRESAR gives t_adresar.
                String table = "t_" + e.name().toLowerCase();
                jdbc.update("drop table if exists " + table);
                jdbc.update("create table " + table + " (idzaznam serial primary key, kod varchar(20))");
                // changelog_sleduj is called as a set-returning function; count(*) only runs it
                // for its effect.
                jdbc.queryForInt("select count(*) from changelog_sleduj(?, ?, ?)", Parameters.string(table),
                        Parameters.string(e.getPath()), Parameters.string("idzaznam"));
            }
        });
        // The log is enabled only after both tables are registered.
        CHANGES.enableChangelog();
    }

    private static void sql(String sql) {
        HibernateJdbc.doWithConnection(jdbc -> jdbc.update(sql));
    }

    @Test
    void changesAreListedWithVersionsFilterAndPages() {
        long v0 = CHANGES.getCurrentGlobalVersion();
        sql("insert into t_adresar (kod) values ('A')");
        sql("update t_adresar set kod = 'B'");
        sql("insert into t_cenik (kod) values ('C')");
        sql("delete from t_adresar");

        // Starting at v0 + 1 includes the first new change. Four statements give create A, update
        // to B, create C in CENIK and delete. The list's globalVersion equals the version of the
        // last change.
        ChangeList all = CHANGES.listChanges(v0 + 1, null, null);
        assertEquals(4, all.changes.size());
        assertEquals(all.globalVersion, all.changes.get(3).inVersion);
        assertEquals(ChangeType.CREATE, all.changes.get(0).changeType);
        assertEquals(ChangeType.UPDATE, all.changes.get(1).changeType);
        assertEquals(EvidenceType.CENIK, all.changes.get(2).evidenceType);
        assertEquals(ChangeType.DELETE, all.changes.get(3).changeType);
        assertFalse(all.hasNext);

        // Filtering on ADRESAR leaves three of the four changes.
        ChangeList adresar = CHANGES.listChanges(v0 + 1, null, EnumSet.of(EvidenceType.ADRESAR));
        assertEquals(3, adresar.changes.size());
        assertTrue(adresar.changes.stream().allMatch(c -> c.evidenceType == EvidenceType.ADRESAR));

        // With a page size of 2, the first two changes come back and hasNext is set. nextVersion
        // is the version of the third change, so a query from there returns the remaining two.
        ChangeList page = CHANGES.listChanges(v0 + 1, 2, null);
        assertEquals(2, page.changes.size());
        assertTrue(page.hasNext);
        assertEquals(all.changes.get(2).inVersion, page.nextVersion);
        assertEquals(2, CHANGES.listChanges(page.nextVersion, 2, null).changes.size());
    }

    @Test
    void switchedOffLogRecordsNothing() {
        CHANGES.disableChangelog();
        try {
            long v0 = CHANGES.getCurrentGlobalVersion();
            sql("insert into t_cenik (kod) values ('X')");
            assertFalse(CHANGES.isChangelogEnabled());
            // While the log is off, the insert does not move the global version.
            assertEquals(v0, CHANGES.getCurrentGlobalVersion());
        } finally {
            CHANGES.enableChangelog();
        }
    }
}
