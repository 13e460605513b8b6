/*
 * Exercises the generic WSValueObjectBLImpl on users of form 20024 against the local PostgreSQL.
 * It covers insert, count, paging with ordering, update, lookup by code and delete, plus refusal
 * of a missing or too long "kod". Records carry a per-run prefix from System.nanoTime, and the
 * secondary filter limits the counted rows to that prefix. This keeps rows from other runs from
 * changing the counts.
 */
package cz.talretro.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cz.talretro.WSEmptyProject;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.dao.query.WSOrder;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.WSValidationException;
import cz.talretro.vo.w.Uzivatel;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Obecna business logika nad uzivateli firmy (formular 20024) na lokalnim PostgreSQL z
 * bin/local-postgres.sh (nastaveni z promennych PG*; bez nich se test preskoci).
 */
class WSValueObjectBLImplTest {

    @BeforeAll
    static void setUp() {
        assumeTrue(System.getenv("PGHOST") != null, "no database settings: eval \"$(bin/local-postgres.sh)\"");
        System.setProperty("hibernate.connection.url", String.format("jdbc:postgresql://%s:%s/%s",
                System.getenv("PGHOST"), System.getenv("PGPORT"), System.getenv("PGDATABASE")));
        System.setProperty("hibernate.connection.username", System.getenv("PGUSER"));
        System.setProperty("hibernate.connection.password", System.getenv("PGPASSWORD"));
    }

    private static WSValueObjectBLImpl<Uzivatel> uzivatelBL(WSBaseService service) {
        return new WSValueObjectBLImpl<>(service, WSFormInfoSettings.getFormInfo(20024));
    }

    @Test
    void insertedRecordsAreListedChangedAndDeleted() throws Exception {
        String prefix = "blt" + System.nanoTime();
        try (WSBaseService service = new WSBaseService(20024, null, new WSEmptyProject())) {
            WSValueObjectBLImpl<Uzivatel> bl = uzivatelBL(service);
            for (String suffix : new String[] {"a", "b", "c"}) {
                // update on a new instance from newVoInstance stores it as a new record.
                Uzivatel u = bl.newVoInstance();
                u.setKod(prefix + suffix);
                bl.update(u);
            }
            // With the prefix filter and descending order the rows are c, b, a. readPage(1, 1)
            // returns the one row at position 1 counting from 0, which is "b".
            bl.setSecondaryFilters(Collections.singletonList(WSFilters.contains("kod", prefix)));
            bl.setOrder(WSOrder.desc("kod"));
            assertEquals(3, bl.readRowCount());
            List<Uzivatel> page = bl.readPage(1, 1);
            assertEquals(prefix + "b", page.get(0).getKod());

            page.get(0).setJmeno("Jana");
            // The BL is still used after close below, so close must leave it able to read again.
            bl.update(page.get(0));
            bl.close();
            // With only a first name set, getTitulJmenoPrijmeni returns just "Jana".
            assertEquals("Jana", bl.findByCode(prefix + "b").getTitulJmenoPrijmeni());

            // Deleting by id every row readAll returns brings the filtered count to 0.
            for (Uzivatel u : bl.readAll()) {
                bl.delete(u.getId());
            }
            assertEquals(0, bl.readRowCount());
            assertNull(bl.findByCode(prefix + "b"));
        }
    }

    @Test
    void missingAndTooLongRequiredValuesAreRefused() throws Exception {
        try (WSBaseService service = new WSBaseService(20024, null, new WSEmptyProject())) {
            WSValueObjectBLImpl<Uzivatel> bl = uzivatelBL(service);
            Uzivatel u = bl.newVoInstance();
            // A new user without a code is refused, and the exception names the "kod" property.
            assertEquals("kod", assertThrows(WSValidationException.class, () -> bl.update(u)).getPropertyName());
            // A 256-character code is refused on the same property.
            u.setKod("x".repeat(256));
            assertEquals("kod", assertThrows(WSValidationException.class, () -> bl.update(u)).getPropertyName());
            // Neither refused update stored a row with that code.
            assertEquals(0, bl.readRowCount(WSFilters.eq("kod", u.getKod())));
        }
    }
}
