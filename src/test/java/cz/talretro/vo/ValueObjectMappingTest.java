package cz.talretro.vo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cz.talretro.vo.dok.DoklFak;
import cz.talretro.vo.dok.Doklad;
import cz.talretro.vo.dok.Smlouva;
import cz.talretro.vo.dok.SmlouvaView;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The value objects of hibernate.cfg.xml on the local PostgreSQL of bin/local-postgres.sh
 * (settings from the PG* variables it exports; skipped without them): Hibernate's schema update
 * creates their tables and rows come back as the callers read them.
 */
class ValueObjectMappingTest {

    private static SessionFactory sessionFactory;

    @BeforeAll
    static void setUp() {
        assumeTrue(System.getenv("PGHOST") != null, "no database settings: eval \"$(bin/local-postgres.sh)\"");
        Configuration cfg = new Configuration().configure(ValueObjectMappingTest.class.getResource("/hibernate.cfg.xml"));
        cfg.setProperty("hibernate.connection.url", String.format("jdbc:postgresql://%s:%s/%s",
                System.getenv("PGHOST"), System.getenv("PGPORT"), System.getenv("PGDATABASE")));
        cfg.setProperty("hibernate.connection.username", System.getenv("PGUSER"));
        cfg.setProperty("hibernate.connection.password", System.getenv("PGPASSWORD"));
        cfg.setProperty("hibernate.hbm2ddl.auto", "update");
        sessionFactory = cfg.buildSessionFactory();
    }

    @AfterAll
    static void tearDown() {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
    }

    private static int insert(Session s, String sql) {
        return ((Number) s.createNativeQuery(sql).getSingleResult()).intValue();
    }

    /**
     * PolSmlouvyEvidenceHelper lists the contract's own items and its external items (forms 4103
     * and 4104, one item table) as two sets, of the contract and of its list view alike.
     */
    @Test
    void contractItemsSplitIntoOwnAndExternal() {
        int id;
        try (Session s = sessionFactory.openSession()) {
            s.beginTransaction();
            id = insert(s, "insert into dsmlouva (kod) values ('SML-' || clock_timestamp()) returning idsmlouva");
            for (boolean externi : new boolean[] {false, true, true}) {
                insert(s, "insert into dpolsmlouvy (idsmlouva, externi) values (" + id + ", " + externi + ") returning idpolsmlouvy");
            }
            s.getTransaction().commit();
        }
        try (Session s = sessionFactory.openSession()) {
            Smlouva smlouva = s.get(Smlouva.class, id);
            assertEquals(1, smlouva.getPolozkySmlouvy().size());
            assertEquals(2, smlouva.getPolozkySmlouvyExt().size());
            SmlouvaView view = s.get(SmlouvaView.class, id);
            assertEquals(1, view.getPolozkySmlouvy().size());
            assertEquals(2, view.getPolozkySmlouvyExt().size());
        }
    }

    /**
     * An invoice read back is a Doklad of its module: automatic mailing gets its addresses one by
     * one, the VAT calculation its rate per one unit of the currency, EET sees it as not sent yet.
     */
    @Test
    void invoiceReadsAsDoklad() {
        int id;
        try (Session s = sessionFactory.openSession()) {
            s.beginTransaction();
            id = insert(s, "insert into ddoklfak (kod, modul, emaily, kurz, kurzmnozstvi, juhsum, juhsummen, sumcelkem,"
                    + " sumcelkemmen, storno, bezpolozek, ucetni, isdocprilohamailu, dokladodeslaneet)"
                    + " values ('FAV-1', 'FAV', 'a@example.com; b@example.com,', 25.5, 100, 0, 0, 0, 0,"
                    + " false, false, true, false, false) returning iddoklfak");
            s.getTransaction().commit();
        }
        try (Session s = sessionFactory.openSession()) {
            Doklad doklad = s.get(DoklFak.class, id);
            assertEquals("FAV", doklad.getModul());
            assertEquals(List.of("a@example.com", "b@example.com"), doklad.getEmails());
            assertEquals(0.255, ((DoklFak) doklad).getKurzZaJednotku(), 1e-9);
            assertTrue(doklad.isDokladKOdeslaniEet());
        }
    }
}
