package cz.talretro.service.dok.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.standin.EetBrana;
import cz.talretro.vo.dok.DoklInt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Odeslani pokladniho dokladu (formular 14002) na branu EET zastoupenou {@link EetBrana}, na kterou
 * ukazuje parametr firmy EET_URL. Lokalni PostgreSQL z bin/local-postgres.sh (bez PG* se preskoci).
 */
class OdeslaniEETHelperTest {

    @Test
    @SuppressWarnings("unchecked")
    void sentReceiptIsMarkedSentWithTheFiscalCode() throws Exception {
        assumeTrue(System.getenv("PGHOST") != null, "no database settings: eval \"$(bin/local-postgres.sh)\"");
        String url = String.format("jdbc:postgresql://%s:%s/%s",
                System.getenv("PGHOST"), System.getenv("PGPORT"), System.getenv("PGDATABASE"));
        System.setProperty("hibernate.connection.url", url);
        System.setProperty("hibernate.connection.username", System.getenv("PGUSER"));
        System.setProperty("hibernate.connection.password", System.getenv("PGPASSWORD"));
        try (EetBrana brana = new EetBrana(0);
             WSBaseService service = new WSBaseService(14002, null, new UctoProject());
             Connection con = DriverManager.getConnection(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"))) {
            DokladBLImpl<DoklInt> bl = (DokladBLImpl<DoklInt>) service.getMasterVoBL();
            // the tables come from Hibernate's schema update when the first session opens
            service.getHibernateUtil().closeSession(service.getHibernateUtil().openSession());
            sql(con, "delete from wparametr where paramk = ?", "EET_URL").executeUpdate();
            sql(con, "insert into wparametr (paramk, hodnota) values (?, ?)", "EET_URL", brana.getUrl()).executeUpdate();
            ResultSet rs = sql(con, "insert into ddoklint (kod, modul, datvyst, eettypk, sumcelkem, eetpkp, eetbkp, dokladodeslaneet,"
                    + " isdocprilohamailu, sparovano) values (?, 'POK', current_date, 'eetTyp.anoBezny', 121, ?, ?, false, false, false)"
                    + " returning iddoklint", "P" + System.nanoTime(), "cGtw", "0A1B2C3D-" + System.nanoTime()).executeQuery();
            rs.next();
            int id = rs.getInt(1);

            OdeslaniEETHelper.OdeslaniEETResult result = new OdeslaniEETHelper(bl)
                    .odeslatDokladEetForServerUsage(bl.findByPkStrict(id));

            assertTrue(result.success, String.valueOf(result.results.get(0).getErrors()));
            String fik = ((DoklInt) result.results.get(0).getContent()).getEetFik();
            assertTrue(fik.matches("[0-9a-f-]{36}"), fik);
            rs = sql(con, "select dokladodeslaneet from ddoklint where iddoklint = ?", id).executeQuery();
            assertTrue(rs.next() && rs.getBoolean(1));
        }
    }

    private static PreparedStatement sql(Connection con, String sql, Object... values) throws Exception {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }
}
