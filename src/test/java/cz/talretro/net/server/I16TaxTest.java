/*
 * Integration test that starts one TestServer for the whole class. Before any test, it imports
 * states, firms, VAT classifications and four January invoices of the current year. The tests
 * share that server and its data, and some add more: an overdue invoice with payments, an
 * employee, settings. Each checks HTTP report endpoints for VAT, unpaid-after-due corrections,
 * payroll and tax records. The get helper fails on any status other than 200.
 */
package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.time.Year;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The VAT and payroll reports over HTTP from the program's start, computed from imported invoices,
 * employments and wage records (group C, tax part).
 */
class I16TaxTest {

    /**
     * Dates are built from the current year so the imported invoices always fall in the periods
     * queried.
     */
    private static final int ROK = Year.now().getValue();

    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start("i16_tax", null);
        // A DE state with an EU membership date lets FV2 to the EU firm appear in the
        // recapitulative statement.
        server.importXml("stat", "<stat><kod>DE</kod><nazev>Německo</nazev><clenEuOd>2004-05-01</clenEuOd></stat>");
        server.importXml("adresar", "<adresar><kod>ODB</kod><dic>CZ12345678</dic><stat>code:CZ</stat></adresar>"
                + "<adresar><kod>EU</kod><dic>DE123456789</dic><stat>code:DE</stat></adresar>"
                + "<adresar><kod>DOD</kod><dic>CZ87654321</dic></adresar>");
        server.importXml("cleneni-dph", "<cleneni-dph><kod>01-02</kod></cleneni-dph><cleneni-dph><kod>20</kod>"
                + "<kodPlneni>0</kodPlneni></cleneni-dph><cleneni-dph><kod>40-41</kod></cleneni-dph>"
                + "<cleneni-dph><kod>43-44</kod><kraceni>true</kraceni></cleneni-dph>");
        server.importXml("clen-kon-vyk-dph", "<clen-kon-vyk-dph><kod>A4</kod></clen-kon-vyk-dph>"
                + "<clen-kon-vyk-dph><kod>B2</kod></clen-kon-vyk-dph>");
        // FV1 is 10000 base plus 2100 VAT; FV2 is 5000 exempt. FP1 is 20000 plus 4200; FP2 is 1000
        // plus 120, under the 43-44 classification with kraceni.
        server.importXml("faktura-vydana", faktura("faktura-vydana", "FV1", "ODB", ROK + "-01-10", "01-02", "A4", 10000, 2100, "dphZakl")
                + faktura("faktura-vydana", "FV2", "EU", ROK + "-01-20", "20", null, 5000, 0, "dphOsv"));
        server.importXml("faktura-prijata", faktura("faktura-prijata", "FP1", "DOD", ROK + "-01-15", "40-41", "B2", 20000, 4200, "dphZakl")
                + faktura("faktura-prijata", "FP2", "DOD", ROK + "-01-25", "43-44", "B2", 1000, 120, "dphSniz"));
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    private static String faktura(String ev, String kod, String firma, String datum, String clenDph, String oddil,
            double zaklad, double dan, String sazba) {
        return "<" + ev + "><kod>" + kod + "</kod><firma>code:" + firma + "</firma><datVyst>" + datum + "</datVyst>"
                + "<clenDph>code:" + clenDph + "</clenDph>" + (oddil == null ? "" : "<clenKonVykDph>code:" + oddil + "</clenKonVykDph>")
                + "<sumCelkem>" + (zaklad + dan) + "</sumCelkem><juhSum>" + (zaklad + dan) + "</juhSum><polozkyFaktury><polozka>"
                + "<sumZkl>" + zaklad + "</sumZkl><sumCelkem>" + (zaklad + dan) + "</sumCelkem><sumDph>" + dan + "</sumDph><typSzbDphK>typSzbDph." + sazba + "</typSzbDphK>"
                + "</polozka></polozkyFaktury></" + ev + ">";
    }

    @Test
    void vatReportsCarryTheDocumentsOfThePeriod() throws Exception {
        String kh = get("kontrolni-hlaseni.xml?obdobi=" + ROK + "01");
        // The control statement lists FV1 with the customer DIC and FP1 in section B2, but not
        // FV2, which has no section.
        assertTrue(kh.contains("cisloDokladu=\"FV1\" dan=\"2100.00\" dic=\"CZ12345678\"") && kh.contains("oddil=\"B2\" zaklad=\"20000.00\"")
                && !kh.contains("FV2"), kh);
        assertTrue(get("kontrolni-hlaseni-dph.xml?rok=" + ROK + "&mesic=1").contains("<radekPriznani>44</radekPriznani>"));
        // February has no documents, so only the declaration and the wrapper element remain, and
        // they are stripped.
        assertEquals("", get("kontrolni-hlaseni-dph.xml?rok=" + ROK + "&mesic=2").replaceAll("<\\?.*?\\?>|</?talretro>", ""));

        String sh = get("souhrnne-hlaseni.xml?rok=" + ROK + "&mesic=1");
        // The DIC appears without its DE country prefix.
        assertTrue(sh.contains("castka=\"5000.00\" dic=\"123456789\" kodPlneni=\"0\" kodStatu=\"DE\" pocet=\"1\""), sh);
        assertTrue(get("souhrnne-hlaseni-dph.xml?rok=" + ROK + "&ctvrtleti=1").contains("<castka>5000.0</castka>"));
        HttpResponse<String> pdf = server.send("GET", "souhrnne-hlaseni.pdf?rok=" + ROK + "&mesic=1", null);
        assertEquals(400, pdf.statusCode(), pdf.body());

        assertTrue(get("priznani-dph.xml?rok=" + ROK + "&mesic=1").contains("<radek cislo=\"44\" dan=\"120.00\" zaklad=\"1000.00\"/>"));
        // A coefficient of 50 halves the FP2 deduction, from 120 to 60. The deduction is 4200 + 60
        // = 4260, and own tax is 2100 - 4260 = -2160.
        String dph = get("priznani-dph.xml?rok=" + ROK + "&mesic=1&koeficient=50");
        assertTrue(dph.contains("<radek cislo=\"01\" dan=\"2100.00\" zaklad=\"10000.00\"/>")
                && dph.contains("<radek cislo=\"44\" dan=\"60.00\" zaklad=\"1000.00\"/>")
                && dph.contains("odpocet=\"4260.00\" vlastniDan=\"-2160.00\""), dph);
        try (PDDocument doc = Loader.loadPDF(server.sendBytes("GET", "priznani-dph.pdf?rok=" + ROK + "&mesic=1&koeficient=50",
                null, "application/xml").body())) {
            assertTrue(new PDFTextStripper().getText(doc).contains("44: 1000.00 / 60.00"));
        }
        String prosinec = get("priznani-dph.xml?rok=" + ROK + "&mesic=12&koeficient=50&vyporadaciKoeficient=75");
        // 30.00 is the 120.00 VAT of FP2 times the 25-point gap between coefficients 75 and 50.
        assertTrue(prosinec.contains("odpocet=\"30.00\""), prosinec);
        assertTrue(get("priznani-dph/priznani-dph-form-data?rok=" + ROK + "&mesic=12").contains("<parametry><zalohovyKoeficient>50.0"
                + "</zalohovyKoeficient><vyporadaciKoeficient>75.0</vyporadaciKoeficient></parametry><druhy><kod>radne</kod><nazev>Řádné"));
        assertTrue(get("kontrolni-hlaseni/kontrolni-hlaseni-form-data").contains("<kod>N</kod><nazev>Následné</nazev><povinne>datumZjisteni"));

        HttpResponse<String> bezRoku = server.send("GET", "priznani-dph.xml?mesic=1", null);
        // Both a missing year and quarter 5 are rejected with 400.
        assertEquals(400, bezRoku.statusCode());
        assertEquals(400, server.send("GET", "kontrolni-hlaseni-dph.xml?rok=" + ROK + "&ctvrtleti=5", null).statusCode());
    }

    @Test
    void unpaidInvoiceGetsItsVatCorrection() throws Exception {
        // FP9 is issued last August and due last September, with all 1210 still to pay, so it is
        // overdue in March of this year.
        String fp = server.importXml("faktura-prijata", faktura("faktura-prijata", "FP9", "DOD", (ROK - 1) + "-08-20", "40-41",
                "B2", 1000, 210, "dphZakl").replace("<juhSum>", "<datSplat>" + (ROK - 1) + "-09-10</datSplat><juhSum>"));
        // Takes the first <id> value from the import response.
        String id = fp.replaceAll("(?s).*?<id>(\\d+)</id>.*", "$1");
        assertTrue(get("neuhrazene-po-splatnosti.xml?year=" + ROK + "&month=3").contains("<zbyvaUhradit>1210.0</zbyvaUhradit>"));
        assertTrue(get("neuhrazene-po-splatnosti/properties.json").contains("rozmezi7"));
        assertEquals(400, server.send("GET", "neuhrazene-po-splatnosti.xml?month=13", null).statusCode());

        // Without zdrojFakId, the generator answers 400.
        HttpResponse<String> bez = server.send("POST", "neuhrazene-po-splatnosti/generuj-neuhr-fak-vraceni-dph", null);
        assertEquals(400, bez.statusCode());
        server.importXml("bankovni-ucet", "<bankovni-ucet><kod>KB</kod></bankovni-ucet>");
        // Paying 210 before the return leaves 1000 unpaid, so 210 × 1000 / 1210 gives the 174.00
        // returned.
        uhrada(id, "U1", 210);
        HttpResponse<String> gen = server.send("POST", "neuhrazene-po-splatnosti/generuj-neuhr-fak-vraceni-dph?zdrojFakId="
                + id + "&rok=" + ROK + "&mesic=3", null);
        // FP9 is a received invoice, so the correction lands in the TXZ series, here as its first
        // code.
        assertTrue(gen.statusCode() == 200 && gen.body().contains("TXZ1"), gen.body());
        String brezen = get("priznani-dph.xml?rok=" + ROK + "&mesic=3");
        assertTrue(brezen.contains("<radek cislo=\"40\" dan=\"-174.00\""), brezen);
        // the VAT comes back for the later payment alone: the earlier one had not been returned
        uhrada(id, "U2", 1000);
        assertEquals(200, server.send("POST", "neuhrazene-po-splatnosti-2/generuj-neuhr-fak-uplatneni-dph?zdrojFakId=" + id
                + "&rok=" + ROK + "&mesic=4", null).statusCode());
        String duben = get("priznani-dph.xml?rok=" + ROK + "&mesic=4");
        assertTrue(duben.contains("<radek cislo=\"40\" dan=\"174.00\""), duben);
    }

    private static void uhrada(String fakturaId, String kod, double castka) throws Exception {
        String banka = server.importXml("banka", "<banka><kod>" + kod + "</kod><bsp>code:KB</bsp><typPohybuK>typPohybu.vydej"
                + "</typPohybuK><firma>code:DOD</firma><sumCelkem>" + castka + "</sumCelkem></banka>").replaceAll("(?s).*?<id>(\\d+)</id>.*", "$1");
        // %5B and %5D are URL-encoded brackets around the invoice id, which maps the invoice to
        // the paired amount.
        assertEquals(200, server.send("POST", "banka/" + banka + "/rucni-parovani?uhrazeneFakCastky%5B" + fakturaId + "%5D=" + castka,
                null).statusCode());
    }

    @Test
    void payrollReportsCarryEmploymentsAndWages() throws Exception {
        server.importXml("osoba-blizka-hlav", "<osoba-blizka-hlav><kod>Z1</kod></osoba-blizka-hlav>");
        server.importXml("osoba", "<osoba><osobaHlav>code:Z1</osobaHlav><prijmeni>Nováková</prijmeni></osoba>");
        String pp = server.importXml("pracovni-pomer", "<pracovni-pomer><osoba>code:Z1</osoba><datNastup>" + ROK
                + "-01-05</datNastup></pracovni-pomer>").replaceAll("(?s).*?<id>(\\d+)</id>.*", "$1");
        server.importXml("mzda", "<mzda><osoba>code:Z1</osoba><pracPom>" + pp + "</pracPom><rok>" + ROK + "</rok><mesic>1</mesic>"
                + "<hrubaMzda>40000</hrubaMzda><vymZaklSoc>40000</vymZaklSoc><pojistneSoc>12400</pojistneSoc>"
                + "<odpracHodin>160</odpracHodin></mzda>");
        assertTrue(get("pracovni-pomer.xml").contains("<datNastup>" + ROK + "-01-05"));
        String prehled = get("prehled-zamestnancu.xml?mesicOd=1&mesicDo=1");
        assertTrue(prehled.contains("<hrubaMzda>40000.0</hrubaMzda>") && prehled.contains("<pocetPracPom>1</pocetPracPom>"), prehled);
        // No wage record exists from February on, so no overview rows are returned.
        assertEquals(0, count(get("prehled-zamestnancu.xml?mesicOd=2")));

        String jmhz = "jmhz.xml?rok=" + ROK + "&mesic=1&pracPomRadne=" + pp;
        HttpResponse<String> bezVs = server.send("GET", jmhz, null);
        // Without the employer variable symbol, JMHZ returns a plain-text message.
        assertEquals("Není nastaven variabilní symbol zaměstnavatele u OSSZ.", bezVs.body());
        // the settings save osszVs as the company setting mzdy.osszVs, which JMHZ and REGZEC read
        server.importXml("nastaveni", "<nastaveni><id>1</id><ic>12345678</ic><osszVs>1234567890</osszVs></nastaveni>");
        String xml = get(jmhz);
        assertTrue(xml.contains("vs=\"1234567890\"") && xml.contains("hrubaMzda=\"40000.0\" odpracHodin=\"160.0\" osoba=\"Z1\"")
                && xml.contains("pojistneSoc=\"12400.0\""), xml);
        String regzec = get("regzec.xml?rok=" + ROK + "&mesic=1&akce=A1&pracPom=" + pp);
        assertTrue(regzec.contains("ic=\"12345678\"") && regzec.contains("<pracPom id=\"" + pp + "\"/>")
                && regzec.contains("datum=\"" + ROK + "-01-05\""), regzec);
        // The employment starts in January, so a February A1 event does not list it.
        assertTrue(!get("regzec.xml?rok=" + ROK + "&mesic=2&akce=A1&pracPom=" + pp).contains("<pracPom"));
    }

    @Test
    void taxRecords() throws Exception {
        HttpResponse<byte[]> pdf = server.sendBytes("GET", "dan-evid/vykaz-danove-evidence", null, "application/xml");
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
        HttpResponse<String> bez = server.send("POST", "dan-evid/prepocet-dan-evid", null);
        assertEquals("Chybí hodnota povinného parametru 'ucetniObdobi'.", bez.body());
        // The accounting period is referenced by code, here the current year.
        assertEquals(200, server.send("POST", "dan-evid/prepocet-dan-evid?ucetniObdobi=code:" + ROK, null).statusCode());
    }

    private static int count(String xml) {
        // The -1 limit keeps trailing empty parts, so the part count minus one equals the number
        // of occurrences; an empty body gives 0.
        return xml.split("<prehled-zamestnancu>", -1).length - 1;
    }

    private static String get(String path) throws Exception {
        HttpResponse<String> response = server.send("GET", path, null);
        // The path and body go into the failure message so a failed call shows what the server
        // said.
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return response.body();
    }
}
