/*
 * Converts an EDIFACT INVOIC message into the import XML for received invoices (form 11002),
 * against the local PostgreSQL. The importer comes from ImporterFactory for the form 11002 BL,
 * while a BL of form 8002 gets none. The supplier's id number is random, so the first conversion
 * fails and names it. After a matching row is inserted into aadresar over JDBC, the same message
 * converts, and the supplier becomes that address-book record's id. A UNA header and a non-INVOIC
 * message type are covered as well.
 */
package cz.talretro.service.edi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cz.talretro.WSEmptyProject;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.dok.impl.DoklFakBLImpl;
import cz.talretro.service.importer.ImporterFactory;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A received INVOIC becomes import XML of received invoices (form 11002), on the local PostgreSQL
 * of bin/local-postgres.sh (skipped without its PG* variables).
 */
class EDIImporterTest {

    @BeforeAll
    static void setUp() {
        assumeTrue(System.getenv("PGHOST") != null, "no database settings: eval \"$(bin/local-postgres.sh)\"");
        System.setProperty("hibernate.connection.url", String.format("jdbc:postgresql://%s:%s/%s",
                System.getenv("PGHOST"), System.getenv("PGPORT"), System.getenv("PGDATABASE")));
        System.setProperty("hibernate.connection.username", System.getenv("PGUSER"));
        System.setProperty("hibernate.connection.password", System.getenv("PGPASSWORD"));
    }

    /**
     * Encodes the EDI text as UTF-8, passes null as the second argument and reads the whole
     * returned stream back as a UTF-8 string.
     */
    private static String toXml(EDIImporter importer, String edi) throws Exception {
        return new String(importer.toXML(new ByteArrayInputStream(edi.getBytes(StandardCharsets.UTF_8)), null)
                .readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void invoiceFromTheSupplierOfTheAddressBook() throws Exception {
        try (WSBaseService service = new WSBaseService(11002, null, new WSEmptyProject())) {
            DoklFakBLImpl bl = new DoklFakBLImpl(service, WSFormInfoSettings.getFormInfo(11002));
            assertNull(ImporterFactory.createEDIImporter(new DoklFakBLImpl(service, WSFormInfoSettings.getFormInfo(8002))));
            EDIImporter importer = ImporterFactory.createEDIImporter(bl);
            // The remainder modulo 100 000 000 has at most eight digits. A fresh value per run
            // makes a clash with rows left by earlier runs unlikely.
            String ic = String.valueOf(System.nanoTime() % 100_000_000L);
            // The id appears both as the interchange sender and in the supplier NAD segment. BGM
            // carries number FV-7, and the RFF+PQ reference ends up as varSym, as the assertion
            // below shows.
            String invoic = "UNB+UNOW:4+" + ic + ":ZZZ+1:ZZZ+20240315:1200+1'UNH+1+INVOIC:D:96A:UN'BGM+380+FV-7+9'"
                    + "DTM+137:20240315:102'RFF+PQ:2024007'NAD+SU+" + ic + "::ZZZ++Dodavatel'NAD+BY+1::ZZZ'"
                    + "UNS+S'UNT+8+1'UNZ+1+1'";
            // No address-book record has this id yet, so conversion fails with a message
            // containing it.
            EDIException neznamy = assertThrows(EDIException.class, () -> toXml(importer, invoic));
            assertTrue(neznamy.getMessage().contains(ic));

            // JDBC connections auto-commit by default, so the inserted row is visible to the
            // service's own connection right after executeUpdate.
            try (Connection con = DriverManager.getConnection(System.getProperty("hibernate.connection.url"),
                    System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
                 PreparedStatement ps = con.prepareStatement(
                         "insert into aadresar (kod, ic, isdoc5) values (?, ?, false)")) {
                ps.setString(1, "EDI" + ic);
                ps.setString(2, ic);
                ps.executeUpdate();
            }
            // The expected firma value is the id of the inserted record, read back through the
            // form 4002 BL filtered by id number.
            int firma = bl.getVoBL(4002).findFirstTO(WSFilters.eq("ic", ic)).getId();
            String xml = toXml(importer, invoic);
            assertTrue(xml.contains("<talretro><faktura-prijata><cisDosle>FV-7</cisDosle><datVyst>2024-03-15</datVyst>"
                    + "<varSym>2024007</varSym><firma>" + firma + "</firma></faktura-prijata></talretro>"), xml);
            // A space in the UNA release-character position means no release character is used, so
            // the space in "FV 7" stays part of the data.
            String bezUvolneni = toXml(importer, "UNA:+.  '" + invoic.replace("FV-7", "FV 7"));
            assertTrue(bezUvolneni.contains("<cisDosle>FV 7</cisDosle>"), bezUvolneni);

            // Only INVOIC is converted. Another message type fails with an error naming that type.
            EDIException jinaZprava = assertThrows(EDIException.class,
                    () -> toXml(importer, invoic.replace("INVOIC:", "ORDERS:")));
            assertTrue(jinaZprava.getMessage().contains("ORDERS"));
        }
    }
}
