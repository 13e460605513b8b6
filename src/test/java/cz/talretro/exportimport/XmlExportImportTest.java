/*
 * Round-trips users of form 20024 through XML export and import on a real PostgreSQL database.
 * export writes one record with an XmlExporter and an XMLDataWriter into a UTF-8 string. importXml
 * feeds a string to an XmlImporter through BatchImportHelper, optionally as a dry run. One test
 * exports a user, changes it, imports the old XML and checks that the record, including characters
 * that need escaping, is restored and exports identically. The other checks that neither a dry run
 * nor a batch with one failing record stores anything. Codes include System.nanoTime() so that
 * repeated runs do not collide.
 */
package cz.talretro.exportimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cz.talretro.WSEmptyProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.exporter.ExporterFactory;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.service.importer.BatchImportHelper;
import cz.talretro.service.importer.ImporterFactory;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.XMLDataWriter;
import cz.talretro.vo.w.Uzivatel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Export a import uzivatelu firmy (formular 20024) na lokalnim PostgreSQL z bin/local-postgres.sh
 * (nastaveni z promennych PG*; bez nich se test preskoci).
 */
class XmlExportImportTest {

    @BeforeAll
    static void setUp() {
        // Skips the class without PGHOST; the properties must be set before any WSBaseService is
        // created.
        assumeTrue(System.getenv("PGHOST") != null, "no database settings: eval \"$(bin/local-postgres.sh)\"");
        System.setProperty("hibernate.connection.url", String.format("jdbc:postgresql://%s:%s/%s",
                System.getenv("PGHOST"), System.getenv("PGPORT"), System.getenv("PGDATABASE")));
        System.setProperty("hibernate.connection.username", System.getenv("PGUSER"));
        System.setProperty("hibernate.connection.password", System.getenv("PGPASSWORD"));
    }

    private static String export(WSValueObjectBLImpl<Uzivatel> bl, Uzivatel u) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataWriter writer = new XMLDataWriter(XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8"), null);
        XmlExporter exporter = ExporterFactory.createXmlExporter(20024, bl.getProject(), null);
        // Without commentary the output holds only record data, so two exports can be compared as
        // plain strings.
        exporter.setWriteCommentary(false);
        exporter.setValues(bl, writer, List.of(u).iterator(), true);
        // Closing the writer ends the document; reading the buffer earlier could miss its tail.
        writer.close();
        return out.toString(StandardCharsets.UTF_8);
    }

    private static BatchImportHelper importXml(WSValueObjectBLImpl<Uzivatel> bl, String xml, boolean dryRun)
            throws Exception {
        XmlImporter<Uzivatel> importer = ImporterFactory.createXmlImporter(bl);
        importer.setDryRunImport(dryRun);
        BatchImportHelper batch = new BatchImportHelper(importer, false, null, true);
        batch.go(null, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // The importer is disposed only after go has finished; the returned helper still answers
        // isWasSuccess, getResults and the stats.
        importer.dispose();
        return batch;
    }

    @Test
    void exportedRecordReadsBackToTheSameValues() throws Exception {
        // A code unique to the run, e.g. xit followed by the nanosecond counter, so leftovers of
        // earlier runs cannot match.
        String kod = "xit" + System.nanoTime();
        try (WSBaseService service = new WSBaseService(20024, null, new WSEmptyProject())) {
            WSValueObjectBLImpl<Uzivatel> bl = new WSValueObjectBLImpl<>(service, WSFormInfoSettings.getFormInfo(20024));
            Uzivatel u = bl.newVoInstance();
            u.setKod(kod);
            // The ampersand and angle brackets must be escaped on export and restored on import.
            u.setJmeno("Jana & <Eva>");
            u.setEmail("jana@example.com");
            bl.update(u);
            String xml = export(bl, u);

            // The record is changed after the export, so a successful import shows up as the old
            // name and e-mail coming back from the XML.
            u.setJmeno("Jiná");
            u.setEmail(null);
            bl.update(u);
            BatchImportHelper batch = importXml(bl, xml, false);
            assertTrue(batch.isWasSuccess(), () -> batch.getResults().get(0).getErrors().get(0).message);
            // The import must update the existing record rather than create a new one, so its id
            // is the first id of the batch.
            assertEquals(u.getId(), batch.getFirstId());
            assertEquals(kod, batch.getResults().get(0).getKod());

            bl.close();
            Uzivatel back = bl.findByCode(kod);
            assertEquals("Jana & <Eva>", back.getJmeno());
            assertEquals("jana@example.com", back.getEmail());
            // Exporting the reread record must reproduce the first export exactly, proving every
            // exported value survived the round trip; the user is then deleted.
            assertEquals(xml, export(bl, back));
            bl.delete(back.getId());
        }
    }

    @Test
    void dryRunAndFailedImportStoreNothing() throws Exception {
        String kod = "xin" + System.nanoTime();
        try (WSBaseService service = new WSBaseService(20024, null, new WSEmptyProject())) {
            WSValueObjectBLImpl<Uzivatel> bl = new WSValueObjectBLImpl<>(service, WSFormInfoSettings.getFormInfo(20024));
            // The id is given as code:<kod>, and since no user has that code, the importer creates
            // one, as the created count below shows.
            String novy = "<talretro><uzivatele><id>code:" + kod + "</id><jmeno>Petr</jmeno></uzivatele></talretro>";
            BatchImportHelper dryRun = importXml(bl, novy, true);
            assertTrue(dryRun.isWasSuccess());
            // A dry run still reports the built record and counts it as created, yet the lookup
            // after it finds nothing.
            assertEquals(kod, ((Uzivatel) dryRun.getResults().get(0).getContent()).getKod());
            assertEquals(1, dryRun.getImportStats().getCreated());
            bl.close();
            assertNull(bl.findByCode(kod));

            // A second record with a numeric id is appended, and the error must be reported for
            // item id on the second result; the first, valid record must not be stored either.
            String spatny = novy.replace("</uzivatele>", "</uzivatele><uzivatele><id>2147483000</id></uzivatele>");
            BatchImportHelper failed = importXml(bl, spatny, false);
            assertFalse(failed.isWasSuccess());
            assertEquals("id", failed.getResults().get(1).getErrors().get(0).forItem);
            bl.close();
            assertNull(bl.findByCode(kod));
        }
    }
}
