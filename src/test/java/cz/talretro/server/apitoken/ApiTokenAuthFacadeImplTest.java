/*
 * Tests ApiTokenAuthFacadeImpl.authenticate against the central database and a company database
 * named by FIRMA, which is created if it is missing. The company gets minimal user, token and
 * token endpoint tables, recreated on each run. A token is stored only as its hash and is allowed
 * GET on the company's adresar.json. The token's owner is created in the central database with API
 * access enabled. Authentication must be refused with 403 while the owner has no cs_pristup row
 * for the company, and must return the owner once that row exists.
 */
package cz.talretro.server.apitoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.services.authn.ApiTokenAuthException;
import cz.talretro.service.w.impl.ApiTokenBLImpl;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.UserInfo;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * API token login on the local PostgreSQL of bin/local-postgres.sh (settings from the PG*
 * variables it exports; skipped without them): the central database and a company database
 * "c11_tokfirma" of the test holding the token tables.
 */
class ApiTokenAuthFacadeImplTest {

    private static final String FIRMA = "c11_tokfirma";

    /**
     * Assigned at the start of the test; the sql helper needs it, so it must not be called before
     * that.
     */
    private ServerDbConnManager conns;

    /**
     * Binds every parameter as a string, in order from index 1, and runs a single statement
     * against the named database.
     */
    private void sql(String db, String sql, String... params) throws Exception {
        try (Connection con = conns.getJDBCConnection(db); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    @Test
    void tokenLogsInOnlyAUserWithAccessToTheCompany() throws Exception {
        assumeTrue(System.getenv("PGHOST") != null, "no database settings: eval \"$(bin/local-postgres.sh)\"");
        String centralDb = System.getenv("PGDATABASE");
        conns = new ServerDbConnManager(String.format("jdbc:postgresql://%s:%s/", System.getenv("PGHOST"),
                System.getenv("PGPORT")), System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
        CentralServerDatabase central = new CentralServerDatabase(conns, centralDb);
        central.open();
        FlexiContainer.registerMainComponent(ServerDbConnManager.class, conns);
        FlexiContainer.registerMainComponent(CentralServerDatabase.class, central);

        try (Connection con = conns.getJDBCConnection(centralDb);
             PreparedStatement ps = con.prepareStatement("select 1 from pg_database where datname = ?")) {
            ps.setString(1, FIRMA);
            // A database name cannot be a bind parameter, so the name is concatenated. The
            // statement only runs when pg_database has no row of that name, which keeps reruns
            // working.
            if (!ps.executeQuery().next()) {
                con.createStatement().execute("create database " + FIRMA);
            }
        }
        // All three tables are dropped and recreated, so each run starts from exactly the rows
        // inserted below.
        sql(FIRMA, "drop table if exists wapitokenendpoint, wapitoken, wuzivatel");
        sql(FIRMA, "create table wuzivatel (iduzivatel int primary key, kod varchar, deleted boolean, systemuser boolean)");
        sql(FIRMA, "create table wapitoken (idapitoken int primary key, iduzivatel int, tokenhash varchar, active boolean)");
        sql(FIRMA, "create table wapitokenendpoint (idapitokenendpoint int, idapitoken int, httpmethod varchar, endpoint varchar)");
        sql(FIRMA, "insert into wuzivatel values (1, 'c11_tok', false, false)");
        // Only the hash of the token is stored, and authenticate receives the raw token.
        sql(FIRMA, "insert into wapitoken values (1, 1, ?, true)", ApiTokenBLImpl.hashToken("flexi_at_c11"));
        // The allowed endpoint equals the request URI that the proxy request reports.
        sql(FIRMA, "insert into wapitokenendpoint values (1, 1, 'GET', ?)", "/c/" + FIRMA + "/adresar.json");
        sql(centralDb, "insert into cs_firma (dbnazev, skupina, stav) values (?, 'default', 'ESTABLISHED') on conflict do nothing", FIRMA);
        UserInfo owner = new UserInfo();
        owner.setUsername("c11_tok");
        owner.setApiAccessEnabled(true);
        central.createOrUpdateUserInternal(owner);
        // Removes any access left from an earlier run; without this the first assertion would not
        // see a refusal.
        sql(centralDb, "delete from cs_pristup where dbnazev = ?", FIRMA);

        Map<String, Object> answers = Map.of("getRequestURI", "/c/" + FIRMA + "/adresar.json",
                "getPathInfo", "/c/" + FIRMA + "/adresar.json", "getContextPath", "", "getMethod", "GET");
        // A dynamic proxy implements HttpServletRequest and answers each call by method name from
        // the map. Any method not in the map returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> answers.get(m.getName()));

        ApiTokenAuthException refused = assertThrows(ApiTokenAuthException.class,
                () -> new ApiTokenAuthFacadeImpl().authenticate("flexi_at_c11", request));
        // The missing company access must show as status 403 on the exception.
        assertEquals(403, refused.getStatus());

        sql(centralDb, "insert into cs_pristup (username, dbnazev) values ('c11_tok', ?)", FIRMA);
        assertEquals("c11_tok", new ApiTokenAuthFacadeImpl().authenticate("flexi_at_c11", request).getUsername());
    }
}
