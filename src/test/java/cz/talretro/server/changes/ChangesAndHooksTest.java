package cz.talretro.server.changes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.changes.ChangeList;
import cz.talretro.api.changes.ChangeType;
import cz.talretro.api.changes.ChangesHelper;
import cz.talretro.api.changes.Hook;
import cz.talretro.api.changes.HookDataFormat;
import cz.talretro.api.changes.HookPenalty;
import cz.talretro.api.changes.HooksHelper;
import cz.talretro.net.server.events.DbDataChangesWatcher;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.jdbc.Parameters;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The change log and web hooks on the local PostgreSQL of bin/local-postgres.sh (settings from the
 * PG* variables it exports; skipped without them). Two evidence tables of the test carry the
 * change log trigger.
 */
class ChangesAndHooksTest {

    private static final ChangesHelper CHANGES = ChangesHelperImpl.INSTANCE;
    private static final HooksHelper HOOKS = HooksHelperImpl.INSTANCE;

    private static DbDataChangesWatcher watcher;
    private static HttpServer receiver;
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @BeforeAll
    static void setUp() throws Exception {
        assumeTrue(System.getenv("PGHOST") != null, "no database settings: eval \"$(bin/local-postgres.sh)\"");
        System.setProperty("hibernate.connection.url", String.format("jdbc:postgresql://%s:%s/%s",
                System.getenv("PGHOST"), System.getenv("PGPORT"), System.getenv("PGDATABASE")));
        System.setProperty("hibernate.connection.username", System.getenv("PGUSER"));
        System.setProperty("hibernate.connection.password", System.getenv("PGPASSWORD"));
        HibernateJdbc.doWithConnection(jdbc -> {
            jdbc.update("delete from hook");
            for (EvidenceType e : EnumSet.of(EvidenceType.ADRESAR, EvidenceType.CENIK)) {
                String table = "t_" + e.name().toLowerCase();
                jdbc.update("drop table if exists " + table);
                jdbc.update("create table " + table + " (idzaznam serial primary key, kod varchar(20))");
                jdbc.queryForInt("select count(*) from changelog_sleduj(?, ?, ?)", Parameters.string(table),
                        Parameters.string(e.getPath()), Parameters.string("idzaznam"));
            }
        });
        CHANGES.enableChangelog();

        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/ok", ex -> {
            received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        receiver.createContext("/fail", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        receiver.start();
        watcher = new DbDataChangesWatcher(100);
        FlexiContainer.registerMainComponent(DbDataChangesWatcher.class, watcher);
        watcher.start();
    }

    @AfterAll
    static void tearDown() {
        if (watcher != null) {
            watcher.stop();
            receiver.stop(0);
        }
    }

    @AfterEach
    void removeHooks() {
        HOOKS.getAll(false).forEach(HOOKS::deregister);
    }

    private static void sql(String sql) {
        HibernateJdbc.doWithConnection(jdbc -> jdbc.update(sql));
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + receiver.getAddress().getPort() + path;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void changesAreListedWithVersionsFilterAndPages() {
        long v0 = CHANGES.getCurrentGlobalVersion();
        sql("insert into t_adresar (kod) values ('A')");
        sql("update t_adresar set kod = 'B'");
        sql("insert into t_cenik (kod) values ('C')");
        sql("delete from t_adresar");

        ChangeList all = CHANGES.listChanges(v0 + 1, null, null);
        assertEquals(4, all.changes.size());
        assertEquals(all.globalVersion, all.changes.get(3).inVersion);
        assertEquals(ChangeType.CREATE, all.changes.get(0).changeType);
        assertEquals(ChangeType.UPDATE, all.changes.get(1).changeType);
        assertEquals(EvidenceType.CENIK, all.changes.get(2).evidenceType);
        assertEquals(ChangeType.DELETE, all.changes.get(3).changeType);
        assertFalse(all.hasNext);

        ChangeList adresar = CHANGES.listChanges(v0 + 1, null, EnumSet.of(EvidenceType.ADRESAR));
        assertEquals(3, adresar.changes.size());
        assertTrue(adresar.changes.stream().allMatch(c -> c.evidenceType == EvidenceType.ADRESAR));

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
            assertEquals(v0, CHANGES.getCurrentGlobalVersion());
        } finally {
            CHANGES.enableChangelog();
        }
    }

    @Test
    void hookReceivesChangesAndFailingHookGetsPenalty() throws Exception {
        long v0 = CHANGES.getCurrentGlobalVersion();
        HOOKS.register(new Hook(false, 0, url("/ok"), HookDataFormat.JSON, v0, "tajne", 0, null, 0));
        HOOKS.register(new Hook(false, 0, url("/ok"), HookDataFormat.XML, v0, null, 0, null, 0));
        HOOKS.register(new Hook(false, 0, url("/fail"), HookDataFormat.JSON, v0, null, 0, null, 0));
        received.clear();
        sql("insert into t_adresar (kod) values ('H')");

        JSONObject body = new JSONObject(received.poll(10, TimeUnit.SECONDS));
        assertEquals("tajne", body.getString("secKey"));
        JSONObject change = body.getJSONArray("changes").getJSONObject(0);
        long version = CHANGES.getCurrentGlobalVersion();
        assertEquals(version, change.getLong("version"));
        assertEquals(EvidenceType.ADRESAR.getPath(), change.getString("evidence"));
        assertEquals("create", change.getString("operation"));
        String xml = received.poll(10, TimeUnit.SECONDS);
        assertTrue(xml.contains("<change version=\"" + version + "\" operation=\"create\" evidence=\"adresar\""), xml);

        Hook ok = HOOKS.getAll(false).get(0);
        int failingId = HOOKS.getAll(false).get(2).id;
        waitFor(() -> HOOKS.get(ok.id, false).getLastVersion() == version);
        waitFor(() -> HOOKS.get(failingId, false).penalty > 0);
        Hook failing = HOOKS.get(failingId, false);
        assertEquals(HookPenalty.CALL_FAILED.score, failing.penalty);
        assertEquals(v0, failing.getLastVersion());
        assertTrue(failing.penaltyTimer > 0);
    }

    @Test
    void deregisteringTheLastHookStopsWatching() {
        long v0 = CHANGES.getCurrentGlobalVersion();
        HOOKS.register(new Hook(false, 0, url("/ok"), HookDataFormat.JSON, v0, null, 0, null, 0));
        HOOKS.register(new Hook(false, 0, url("/ok"), HookDataFormat.XML, v0, null, 0, null, 0));
        assertEquals(2, HOOKS.hooksCount(false));

        HOOKS.deregister(HOOKS.getAll(false).get(0));
        assertTrue(watcher.isCurrentCompanyWatchingEnabled());
        HOOKS.deregister(HOOKS.getAll(false).get(0));
        assertFalse(watcher.isCurrentCompanyWatchingEnabled());
    }
}
