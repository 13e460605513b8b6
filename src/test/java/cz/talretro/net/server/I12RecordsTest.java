/*
 * Runs end-to-end HTTP checks against a TestServer started for the company i12_records and stopped
 * after all tests. Records are created with importXml, whose returned XML is searched, and read
 * through send and sendBytes. The helpers get (asserts 200), pdfText (extracts text with PDFBox),
 * assertError (exact status and body) and id (first numeric id) keep assertions short. The tests
 * cover an issued invoice through its module, items, ISDOC, EDI and PDF output and deletion;
 * listings with filters, DBF, error bodies and reports; and code lists, ordering items and the
 * form table. All tests share one company, so each uses its own codes.
 */
package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.config.WSBundle;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Records and documents over HTTP from the program's start: documents keep their module and
 * items, listings and their errors, the code lists and the form table.
 */
class I12RecordsTest {

    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start("i12_records", null);
    }

    @AfterAll
    static void stop() {
        // If start threw, server stays null, and the guard avoids a second error during cleanup.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    void documentKeepsItsModuleAndItems() throws Exception {
        // The invoice refers to the partner D1 and the type FAK by code:, so these are imported
        // first.
        server.importXml("adresar", "<adresar><kod>D1</kod><nazev>Odběratel</nazev><ic>11111111</ic></adresar>");
        server.importXml("typ-faktury-vydane", "<typ-faktury-vydane><kod>FAK</kod></typ-faktury-vydane>");
        // The first item carries 1000 + 210 = 1210, and the second has only a name and a quantity,
        // so the invoice total stays 1210.
        String fv = server.importXml("faktura-vydana", "<faktura-vydana><kod>FV1</kod><typDokl>code:FAK</typDokl>"
                + "<firma>code:D1</firma><datVyst>2026-01-10</datVyst><polozkyFaktury>"
                + "<polozka><cisRad>1</cisRad><nazev>Zboží</nazev><mnozMj>2</mnozMj><szbDph>21</szbDph><sumZkl>1000</sumZkl>"
                + "<sumDph>210</sumDph><sumCelkem>1210</sumCelkem><typSzbDphK>typSzbDph.dphZakl</typSzbDphK></polozka>"
                + "<polozka><cisRad>2</cisRad><nazev>Doprava</nazev><mnozMj>1</mnozMj></polozka></polozkyFaktury></faktura-vydana>");
        // The server must set module FAV for an issued invoice, write the type as a ref link under
        // the company path and sum the items into juhSum.
        assertTrue(fv.contains("<modul>FAV</modul>") && fv.contains("ref=\"/c/i12_records/typ-faktury-vydane/")
                && fv.contains("<juhSum>1210.0</juhSum>"), fv);
        String id = id(fv);

        // The invoice must not appear in other record types, and addressing its id under another
        // type returns 404 for both reading and deleting.
        assertFalse(get("faktura-prijata.xml").contains("FV1"));
        assertFalse(get("prodejka.xml").contains("FV1"));
        assertEquals(404, server.send("GET", "faktura-prijata/" + id + ".xml", null).statusCode());
        assertEquals(404, server.send("DELETE", "faktura-prijata/" + id + ".xml", null).statusCode());

        // Items form a sub-resource whose entries link back to the invoice;
        // relations=polozkyFaktury embeds them in the invoice itself.
        String items = get("faktura-vydana/" + id + "/polozkyFaktury.xml");
        assertTrue(items.contains("<nazev>Doprava</nazev>") && items.contains("ref=\"/c/i12_records/faktura-vydana/" + id), items);
        assertTrue(get("faktura-vydana/" + id + ".xml?relations=polozkyFaktury").contains("<nazev>Zboží</nazev>"));
        assertTrue(get("faktura-vydana/" + id + "/castky-k-odpoctu.xml").contains("<celkem>1210.0</celkem>"));

        String isdoc = get("faktura-vydana/" + id + ".isdoc");
        // ISDOC must contain invoice lines, the payable amount with two decimals and the partner
        // name after the customer party; EDI must number the second line LIN+2.
        assertTrue(isdoc.contains("<InvoiceLine>") && isdoc.contains("<PayableAmount>1210.00<") && isdoc.indexOf("Odběratel") > isdoc.indexOf("AccountingCustomerParty"), isdoc);
        assertTrue(get("faktura-vydana/" + id + ".edi").contains("LIN+2"));
        server.importXml("mena", "<mena><kod>HUF</kod></mena>");
        // A rate of 7.5 per 100 units gives 7.5 / 100 = 0.075 per unit, which ISDOC writes as
        // CurrRate.
        String huf = id(server.importXml("faktura-vydana", "<faktura-vydana><kod>FVH</kod><typDokl>code:FAK</typDokl>"
                + "<mena>code:HUF</mena><kurz>7.5</kurz><kurzMnozstvi>100</kurzMnozstvi></faktura-vydana>"));
        assertTrue(get("faktura-vydana/" + huf + ".isdoc").contains("<CurrRate>0.075</CurrRate>"));
        String pdf = pdfText("faktura-vydana/" + id + ".pdf");
        assertTrue(pdf.startsWith("Faktury vydané") && pdf.contains("Doprava"), pdf);
        // After the only item (121) of FV3 is deleted through faktura-out-polozka, the invoice
        // totals must be recalculated to 0.0.
        String jedna = id(server.importXml("faktura-vydana", "<faktura-vydana><kod>FV3</kod><typDokl>code:FAK</typDokl>"
                + "<polozkyFaktury><polozka><sumCelkem>121</sumCelkem></polozka></polozkyFaktury></faktura-vydana>"));
        String polozka = id(get("faktura-vydana/" + jedna + "/polozkyFaktury.xml"));
        assertEquals(200, server.send("DELETE", "faktura-out-polozka/" + polozka + ".xml", null).statusCode());
        String bezPolozek = get("faktura-vydana/" + jedna + ".xml");
        assertTrue(bezPolozek.contains("<juhSum>0.0</juhSum>") && bezPolozek.contains("<sumCelkem>0.0</sumCelkem>"), bezPolozek);

        server.importXml("bankovni-ucet", "<bankovni-ucet><kod>KB</kod></bankovni-ucet>");
        // A bank record gets module BAN and a ref to its bank account.
        String banka = server.importXml("banka", "<banka><kod>B1</kod><bsp>code:KB</bsp></banka>");
        assertTrue(banka.contains("<modul>BAN</modul>") && banka.contains("ref=\"/c/i12_records/bankovni-ucet/"), banka);

        // Deleting the invoice must remove its items too, so Doprava vanishes from the item
        // listing.
        assertEquals(200, server.send("DELETE", "faktura-vydana/" + id + ".xml", null).statusCode());
        assertFalse(get("faktura-out-polozka.xml").contains("Doprava"));
    }

    @Test
    void listingsAndTheirErrors() throws Exception {
        server.importXml("adresar", "<adresar><kod>L1</kod><nazev>Žlutá</nazev></adresar>");
        String fv = server.importXml("faktura-vydana", "<faktura-vydana><kod>FV2</kod><polozkyFaktury>"
                + "<polozka><nazev>Služba</nazev></polozka></polozkyFaktury></faktura-vydana>");
        // The filter sits in parentheses with URL-encoded spaces, doklFak = 'code:FV2', and
        // selects only the items of FV2.
        assertTrue(get("faktura-out-polozka/(doklFak%20=%20'code:FV2').xml").contains("<nazev>Služba</nazev>"));

        // The DBF export has its own content type, and its text is decoded as windows-1250 so that
        // Czech letters such as Ž match.
        HttpResponse<byte[]> dbf = server.sendBytes("GET", "adresar.dbf", null, "application/xml");
        assertEquals("application/x-dbf", dbf.headers().firstValue("Content-Type").orElse(""));
        assertEquals(3, dbf.body()[0]);
        assertTrue(new String(dbf.body(), "windows-1250").contains("Žlutá"));

        // A filter on an unknown property gives 400 with the plain message as the whole body.
        assertError(400, "Neznámá vlastnost 'neexistuje'.", server.send("GET", "adresar/(neexistuje%20=%20'A').xml", null));

        // Two records with the same code in one PUT give 400 with duplicate key errors; the full
        // body also repeats the records, while only-issues=true leaves them out.
        HttpResponse<String> twice = server.send("PUT", "adresar.xml",
                "<talretro><adresar><kod>L2</kod></adresar><adresar><kod>L2</kod></adresar></talretro>");
        assertEquals(400, twice.statusCode());
        assertTrue(twice.body().contains("<kod>L2</kod>") && twice.body().contains("<errors><error><message>ERROR: duplicate key"),
                twice.body());
        HttpResponse<String> issues = server.send("PUT", "adresar.xml?only-issues=true", "<talretro><adresar><kod>L2</kod>"
                + "</adresar><adresar><kod>L2</kod></adresar></talretro>");
        assertEquals(400, issues.statusCode());
        assertTrue(issues.body().contains("<errors><error><message>ERROR: duplicate key") && !issues.body().contains("<kod>L2</kod>"),
                issues.body());
        // limit=0 still lists L1, so zero does not mean an empty listing.
        assertTrue(get("adresar.xml?limit=0").contains("<kod>L1</kod>"));
        // Plain XML carries property comments such as <!--kod-->, and no-comments=true removes all
        // comments.
        assertTrue(get("adresar.xml").contains("<!--kod-->") && !get("adresar.xml?no-comments=true").contains("<!--"));

        // Report seznam must start with the form and report title and show no id: text after
        // Celkem; an unknown report name gives 400 with the reporting error in the message.
        String seznam = pdfText("adresar.pdf?report-name=seznam");
        assertTrue(seznam.startsWith("Adresář - Seznam") && !seznam.substring(seznam.indexOf("Celkem")).contains("id:"), seznam);
        assertError(400, "Nepodporovaná hodnota parametru 'report-name': Report 'neni' can't be found",
                server.send("GET", "adresar.pdf?report-name=neni", null));
        assertTrue(pdfText("faktura-vydana/" + id(fv) + ".pdf").contains("Služba"));
    }

    @Test
    void codeListsAndFormTable() throws Exception {
        // Each code list must accept a minimal record with code K1 and list it back.
        for (String ev : new String[] {"mena", "stat", "stredisko", "zakazka", "cinnost", "rada", "typ-objednavky-prijate"}) {
            server.importXml(ev, "<" + ev + "><kod>K1</kod></" + ev + ">");
            assertTrue(get(ev + ".xml").contains("<kod>K1</kod>"), ev);
        }
        // Order type OBV uses series OBV with prefix OV, while BEZRADY has no series, which drives
        // the two requests below.
        server.importXml("rada", "<rada><kod>OBV</kod><prefix>OV</prefix></rada>");
        server.importXml("typ-objednavky-vydane", "<typ-objednavky-vydane><kod>OBV</kod><radaVydej>code:OBV</radaVydej>"
                + "</typ-objednavky-vydane><typ-objednavky-vydane><kod>BEZRADY</kod></typ-objednavky-vydane>");
        server.importXml("adresar", "<adresar><kod>C1</kod></adresar>");
        server.importXml("cenik", "<cenik><kod>C1</kod></cenik>");
        String obp = server.importXml("objednavka-in", "<objednavka-in><kod>OP1</kod><typDokl>code:K1</typDokl><firma>code:C1</firma>"
                + "<polozkyObchDokladu><polozka><cenik>code:C1</cenik><mnozMjSkl>3</mnozMjSkl></polozka></polozkyObchDokladu></objednavka-in>");
        String item = id(get("objednavka-in/" + id(obp) + "/polozkyObchDokladu.xml"));
        // The shared tail of both requests: supplier C1 and one item of the received order with
        // quantity 2, closing the root elements opened in each request.
        String polozky = "<dodavatel>code:C1</dodavatel><polozkyObp><polozka><id>" + item + "</id><mnozMj>2</mnozMj></polozka>"
                + "</polozkyObp></objednaniPolozek></talretro>";
        // An order type without a series is refused with 400 and that exact message.
        assertError(400, "Není zadána dokladová řada", server.send("POST", "objednani.xml",
                "<talretro><objednaniPolozek><typDokl>code:BEZRADY</typDokl>" + polozky));
        HttpResponse<String> order = server.send("POST", "objednani.xml", "<talretro><objednaniPolozek><typDokl>code:OBV</typDokl>"
                + polozky);
        // With series OBV, the new issued order is coded OV1 from the prefix OV.
        assertEquals(200, order.statusCode(), order.body());
        assertTrue(get("objednavka-out.xml?relations=polozkyObchDokladu").contains("<kod>OV1</kod>"));

        // Every registered form must name a loadable BL class and have a title in group 5 of the
        // default bundle.
        for (WSFormInfo form : WSFormInfoSettings.getFormInfos()) {
            assertNotNull(Class.forName(form.getBlClassName()));
            assertNotNull(WSBundle.getDefaultBundle().getTitle(5, form.getCode(), false), form.getCode());
        }
    }

    private static String get(String path) throws Exception {
        HttpResponse<String> response = server.send("GET", path, null);
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return response.body();
    }

    private static String pdfText(String path) throws Exception {
        HttpResponse<byte[]> pdf = server.sendBytes("GET", path, null, "application/xml");
        assertEquals(200, pdf.statusCode(), new String(pdf.body(), StandardCharsets.UTF_8));
        try (PDDocument doc = Loader.loadPDF(pdf.body())) {
            return new PDFTextStripper().getText(doc);
        }
    }

    private static void assertError(int status, String message, HttpResponse<String> response) {
        assertEquals(status, response.statusCode());
        assertEquals(message, response.body());
    }

    private static String id(String xml) {
        // Takes the first numeric <id> in the text and fails the test when there is none, so it
        // works on import results and on listings alike.
        Matcher m = Pattern.compile("<id>(\\d+)</id>").matcher(xml);
        assertTrue(m.find(), xml);
        return m.group(1);
    }
}
