package cz.talretro.server.apitoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cz.talretro.api.NamedUserType;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.services.authn.ApiTokenAuthException;
import cz.talretro.service.w.impl.ApiTokenBLImpl;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.UserInfo;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * A read-only user's API token reads but does not write, on the local PostgreSQL of
 * bin/local-postgres.sh (skipped without its PG* variables); company database "c21_rofirma".
 */
class ApiTokenReadOnlyUserTest {

    private static final String FIRMA = "c21_rofirma";
    private static final String PATH = "/c/" + FIRMA + "/adresar.json";

    private ServerDbConnManager conns;

    private void sql(String db, String sql, String... params) throws Exception {
        try (Connection con = conns.getJDBCConnection(db); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    private HttpServletRequest request(String method) {
        Map<String, Object> answers = Map.of("getRequestURI", PATH, "getPathInfo", PATH, "getContextPath", "",
                "getMethod", method);
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> answers.get(m.getName()));
    }

    @Test
    void readOnlyUserMayOnlyRead() throws Exception {
        assumeTrue(System.getenv("PGHOST") != null, "no database settings: eval \"$(bin/local-postgres.sh)\"");
        String centralDb = System.getenv("PGDATABASE");
        conns = new ServerDbConnManager(String.format("jdbc:postgresql://%s:%s/", System.getenv("PGHOST"),
                System.getenv("PGPORT")), System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
        CentralServerDatabase central = new CentralServerDatabase(conns, centralDb);
        central.open();
        FlexiContainer.registerMainComponent(ServerDbConnManager.class, conns);
        FlexiContainer.registerMainComponent(CentralServerDatabase.class, central);
        try (Connection con = conns.getJDBCConnection(centralDb);
             ResultSet rs = con.createStatement().executeQuery("select 1 from pg_database where datname = '" + FIRMA + "'")) {
            if (!rs.next()) {
                con.createStatement().execute("create database " + FIRMA);
            }
        }
        sql(FIRMA, "drop table if exists wapitokenendpoint, wapitoken, wuzivatel");
        sql(FIRMA, "create table wuzivatel (iduzivatel int primary key, kod varchar, deleted boolean, systemuser boolean)");
        sql(FIRMA, "create table wapitoken (idapitoken int primary key, iduzivatel int, tokenhash varchar, active boolean)");
        sql(FIRMA, "create table wapitokenendpoint (idapitokenendpoint int, idapitoken int, httpmethod varchar, endpoint varchar)");
        sql(FIRMA, "insert into wuzivatel values (1, 'c21_ro', false, false)");
        sql(FIRMA, "insert into wapitoken values (1, 1, ?, true)", ApiTokenBLImpl.hashToken("flexi_at_c21"));
        sql(FIRMA, "insert into wapitokenendpoint values (1, 1, 'GET', ?), (2, 1, 'PUT', ?)", PATH, PATH);
        sql(centralDb, "insert into cs_firma (dbnazev, skupina, stav) values (?, 'default', 'ESTABLISHED') on conflict do nothing", FIRMA);
        UserInfo owner = new UserInfo();
        owner.setUsername("c21_ro");
        owner.setApiAccessEnabled(true);
        owner.setUserType(NamedUserType.READ_ONLY);
        central.createOrUpdateUserInternal(owner);
        sql(centralDb, "insert into cs_pristup (username, dbnazev) values ('c21_ro', ?) on conflict do nothing", FIRMA);

        assertEquals("c21_ro", new ApiTokenAuthFacadeImpl().authenticate("flexi_at_c21", request("GET")).getUsername());
        ApiTokenAuthException refused = assertThrows(ApiTokenAuthException.class,
                () -> new ApiTokenAuthFacadeImpl().authenticate("flexi_at_c21", request("PUT")));
        assertEquals(403, refused.getStatus());
    }
}
