package cz.talretro.service.adr.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cz.talretro.api.ImportResultsStats;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.standin.RegistrFirem;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Aktualizace firem adresare (formular 4002) z rejstriku firem zastoupeneho {@link RegistrFirem},
 * na ktery ukazuje parametr firmy ADRESAR_REGISTR_URL. Lokalni PostgreSQL z bin/local-postgres.sh
 * (bez PG* se preskoci).
 */
class AdresarBLImplRegistrTest {

    @Test
    void knownFirmTakesItsNameAndUnknownIcFails() throws Exception {
        assumeTrue(System.getenv("PGHOST") != null, "no database settings: eval \"$(bin/local-postgres.sh)\"");
        String url = String.format("jdbc:postgresql://%s:%s/%s",
                System.getenv("PGHOST"), System.getenv("PGPORT"), System.getenv("PGDATABASE"));
        System.setProperty("hibernate.connection.url", url);
        System.setProperty("hibernate.connection.username", System.getenv("PGUSER"));
        System.setProperty("hibernate.connection.password", System.getenv("PGPASSWORD"));
        String p = "R" + System.nanoTime();
        try (RegistrFirem registr = new RegistrFirem(Map.of(p + "1", "Nová Firma s.r.o."), 0);
             WSBaseService service = new WSBaseService(4002, null, new UctoProject());
             Connection con = DriverManager.getConnection(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"))) {
            // the tables come from Hibernate's schema update when the first session opens
            service.getHibernateUtil().closeSession(service.getHibernateUtil().openSession());
            sql(con, "delete from wparametr where paramk = ?", "ADRESAR_REGISTR_URL");
            sql(con, "insert into wparametr (paramk, hodnota) values (?, ?)", "ADRESAR_REGISTR_URL", registr.getUrl());
            for (String s : new String[] {"1", "2"}) {
                sql(con, "insert into aadresar (kod, nazev, ic, isdoc5) values (?, 'Stara', ?, false)", p + s, p + s);
            }
            AdresarBLImpl bl = (AdresarBLImpl) service.getMasterVoBL();
            bl.putSecondaryFilter(WSFilters.contains("kod", p));

            List<AdresarSearch.Kondenzat> davky = bl.getAdrSearchKondenzat(1000);
            ImportResultsStats stats = bl.aktualizovatDavkuVseInternet(davky.get(0));

            assertEquals(1, davky.size());
            assertEquals(0, stats.getResults().get(0).getErrors().size());
            assertEquals(1, stats.getResults().get(1).getErrors().size());
            bl.close();
            assertEquals("Nová Firma s.r.o.", bl.findByCode(p + "1").getNazev());
            assertEquals("Stara", bl.findByCode(p + "2").getNazev());
        }
    }

    private static void sql(Connection con, String sql, String... values) throws Exception {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }
}
