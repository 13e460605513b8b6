/*
 * Starts the server once, loads a chart of accounts, settings, posting rules and a set of
 * documents dated in the current year, and then runs three ordered tests against that one
 * database. Each test builds on the state the earlier ones leave behind: the first changes and
 * deletes documents, the second reads the resulting balances into the statements, and the third
 * closes the year. The small helpers at the end build the import XML, call the REST listings and
 * reduce the JSON answers to strings or numbers that are easy to compare.
 */
package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Posting and the ledger over HTTP from the program's start: documents post to the journal and
 * the ledger listings read it, the financial statements and the tax return, the year-end closing.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class I15LedgerTest {

    /**
     * Every document date, the period code passed to the closing and the next period's code are
     * derived from this, so the test always runs against the current calendar year.
     */
    private static final int ROK = LocalDate.now().getYear();

    /**
     * One server is shared by all three tests, so their declared order matters.
     */
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start("i15_ledger", null);
        StringBuilder ucty = new StringBuilder();
        // Each entry is either a bare code or "code:flag". The flag "S" adds the saldo marker, and
        // any other flag becomes the account kind. For example "311:S" gives saldo true,
        // "701:otevknih" gives druhUctu.otevknih, and "221" gives no extra element.
        for (String u : "311:S 321:S 221 343 518 563 604 663 701:otevknih 702:uzavknih 710:prhosvys 431:pasivhvy".split(" ")) {
            String[] p = u.split(":");
            ucty.append("<ucetni-osnova><kod>").append(p[0]).append("</kod>").append(p.length == 1 ? ""
                    : "S".equals(p[1]) ? "<saldo>true</saldo>" : "<druhUctuK>druhUctu." + p[1] + "</druhUctuK>").append("</ucetni-osnova>");
        }
        server.importXml("ucetni-osnova", ucty.toString());
        // Turns on double-entry bookkeeping, sends both input and output VAT to 343, and sends
        // exchange losses to 563 and gains to 663, which are the accounts the closing's
        // revaluation posts to later.
        server.importXml("nastaveni", "<nastaveni><id>1</id><podvojUcto>true</podvojUcto><ucetDphVstup>code:343</ucetDphVstup>"
                + "<ucetDphVystup>code:343</ucetDphVystup><ucetKurzZtrata>code:563</ucetKurzZtrata><ucetKurzZisk>code:663</ucetKurzZisk></nastaveni>");
        // Posting rules given as debit then credit account: sales 311/604, purchases 518/321, and
        // payments 221/311.
        server.importXml("predpis-zauctovani", predpis("TRZ", "311", "604") + predpis("NAK", "518", "321") + predpis("UHR", "221", "311"));
        // Invoices of type FAK take the TRZ rule, so FV1, FV2 and later FVE post to 311/604.
        server.importXml("typ-faktury-vydane", "<typ-faktury-vydane><kod>FAK</kod><typUcOp>code:TRZ</typUcOp></typ-faktury-vydane>");
        server.importXml("adresar", "<adresar><kod>ODB</kod></adresar>");
        server.importXml("zakazka", "<zakazka><kod>Z1</kod></zakazka>");
        server.importXml("bankovni-ucet", "<bankovni-ucet><kod>KB</kod></bankovni-ucet>");
        // FV1 has one item of 1000 plus 210 VAT and is tied to order Z1 with variable symbol 1001.
        // FV2 has no items and only a total of 500.
        server.importXml("faktura-vydana", "<faktura-vydana><kod>FV1</kod><typDokl>code:FAK</typDokl><firma>code:ODB</firma>"
                + "<datVyst>" + ROK + "-03-10</datVyst><varSym>1001</varSym><sumCelkem>1210</sumCelkem><zakazka>code:Z1</zakazka>"
                + "<polozkyFaktury><polozka><nazev>Zboží</nazev><sumZkl>1000</sumZkl><sumDph>210</sumDph><sumCelkem>1210</sumCelkem>"
                + "<typSzbDphK>typSzbDph.dphZakl</typSzbDphK></polozka></polozkyFaktury></faktura-vydana>"
                + "<faktura-vydana><kod>FV2</kod><typDokl>code:FAK</typDokl><datVyst>" + ROK + "-04-05</datVyst>"
                + "<sumCelkem>500</sumCelkem></faktura-vydana>");
        // FP1 carries its own NAK rule and one item of 300 plus 63 VAT.
        server.importXml("faktura-prijata", "<faktura-prijata><kod>FP1</kod><typUcOp>code:NAK</typUcOp><datVyst>" + ROK
                + "-04-07</datVyst><sumCelkem>363</sumCelkem><polozkyFaktury><polozka><nazev>Materiál</nazev><sumZkl>300</sumZkl>"
                + "<sumDph>63</sumDph><sumCelkem>363</sumCelkem><typSzbDphK>typSzbDph.dphZakl</typSzbDphK></polozka>"
                + "</polozkyFaktury></faktura-prijata>");
        // Receipt into account KB with variable symbol 1001 and the same 1210 as FV1, posted
        // 221/311.
        server.importXml("banka", "<banka><kod>B1</kod><bsp>code:KB</bsp><typPohybuK>typPohybu.prijem</typPohybuK><datVyst>" + ROK
                + "-04-20</datVyst><varSym>1001</varSym><sumCelkem>1210</sumCelkem><typUcOp>code:UHR</typUcOp></banka>");
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    @Order(1)
    void documentsPostToTheJournalAndTheLedgerReadsIt() throws Exception {
        // FV1 splits into a VAT line (311/343, 210) and a base line (311/604, 1000). FP1 splits
        // the same way on the purchase side.
        assertEquals(List.of("FV1 311 343 210.0", "FV1 311 604 1000.0", "FV2 311 604 500.0", "FP1 343 321 63.0",
                "FP1 518 321 300.0", "B1 221 311 1210.0"), denik(""));
        // Account 311 has debits 210 + 1000 + 500 = 1710 and a credit of 1210 from B1, which gives
        // 500.
        assertEquals(500.0, stav("311", ""));
        // Account 343 has 63 on the debit side from FP1 and 210 on the credit side from FV1, so
        // the balance is 63 − 210 = −147.
        assertEquals(-147.0, stav("343", ""));
        // Only FV1 is dated in March, so the one-month trial balance ending in March touches just
        // its three accounts.
        assertEquals(List.of("311", "343", "604"), ucty(rows("obratova-predvaha", "koncovyMesicRok=3/" + ROK + "&pocetMesicu=1")));
        // The containsAll is reversed on purpose: every account reported with open items must be
        // one of the two saldo accounts.
        assertTrue(List.of("311", "321").containsAll(ucty(rows("saldo", "stavUhrady=neuhrazeno"))));
        // Only FV1 carries order Z1, and its 1000 of revenue appears on the credit side.
        JSONArray zakazka = rows("analyza-zakazky", "zakazky=code:Z1");
        assertEquals(1, zakazka.length());
        assertEquals(1000.0, zakazka.getJSONObject(0).getDouble("castkaDal"));
        assertEquals(1000.0, rows("analyza-prodeje", "analyzovat=adresar&nekatalogovePolozky=true&datumOd="
                + ROK + "-03-01&datumDo=" + ROK + "-03-31").getJSONObject(0).getDouble("sumZkl"));

        // No type or posting rule is given, so this document stays unposted and is the first row
        // returned by the stavZauctovani=false filter.
        server.importXml("interni-doklad", "<interni-doklad><kod>ID1</kod><datVyst>" + ROK + "-05-01</datVyst>"
                + "<sumCelkem>50</sumCelkem></interni-doklad>");
        assertEquals("ID1", rows("pohyb-na-uctech", "stavZauctovani=false").getJSONObject(0).getString("kod"));
        assertTrue(get("interni-doklad.xml").contains("<zuctovano>false</zuctovano>"));
        // Updates FV2 through its code-based id, raising the total from 500 to 800.
        server.importXml("faktura-vydana", "<faktura-vydana><id>code:FV2</id><sumCelkem>800</sumCelkem></faktura-vydana>");
        assertEquals(200, server.send("DELETE", "faktura-prijata/code:FP1.xml", null).statusCode());
        // List equality also compares order, so FV2's reposted line is expected after B1, and both
        // FP1 lines are gone after the delete.
        assertEquals(List.of("FV1 311 343 210.0", "FV1 311 604 1000.0", "B1 221 311 1210.0", "FV2 311 604 800.0"),
                denik("&stavZauctovani=true"));
        // After the delete nothing is posted to 321, and stav also returns 0 when no row comes
        // back at all.
        assertEquals(0.0, stav("321", ""));

        server.importXml("faktura-vydana", "<faktura-vydana><kod>FV3</kod><datVyst>" + ROK + "-05-05</datVyst><datSplat>" + ROK
                + "-05-20</datSplat><juhSum>300</juhSum></faktura-vydana>");
        // From the due date of 20 May to the reckoning date of 1 July is 11 + 30 + 1 = 42 days.
        JSONObject poSplatnosti = rows("po-splatnosti", "datumVypoctu=" + ROK + "-07-01&rozmezi1=10").getJSONObject(0);
        assertEquals(42, poSplatnosti.getInt("dnuPoSplatnosti"));
        assertEquals(300.0, poSplatnosti.getDouble("rozmezi3"));

        // The month must be given as month/year. The dashed form "3-ROK" is rejected as badly
        // formatted.
        assertError("má chybný formát", server.send("GET", "obratova-predvaha.json?koncovyMesicRok=3-" + ROK + "&pocetMesicu=1", null));
        assertError("'stavUhrady'", server.send("GET", "saldo.json?stavUhrady=x", null));
        assertError("'stavZauctovani'", server.send("GET", "ucetni-denik.json?stavZauctovani=ano", null));
        assertError("'rozmezi1..rozmezi6'", server.send("GET", "po-splatnosti.json?rozmezi1=x", null));
    }

    @Test
    @Order(2)
    void statementsAreComputedForTheirPeriodAndGoToTheTaxReturn() throws Exception {
        String priznani = "priznani-dane-po.xml?druh=B&rozsahRozvaha=P&rozsahVysledovka=P&typ=M";
        server.importXml("sestava", "<sestava><kod>ROZV</kod><typSesK>typSestavy.rozvaha</typSesK>"
                + "<typVypSestavyK>typVypSestavy.plny</typVypSestavyK></sestava>");
        // The balance sheet exists at this point but has no period, so the tax return refuses
        // because the statement has not been computed.
        assertError("Není spočtena sestava rozvaha v rozsahu P.", server.send("GET", priznani, null));

        // Gives ROZV the whole year and creates the income statement VYSL, which covers April
        // only.
        server.importXml("sestava", "<sestava><id>code:ROZV</id><rokOd>" + ROK + "</rokOd><rokDo>" + ROK + "</rokDo></sestava>"
                + "<sestava><kod>VYSL</kod><typSesK>typSestavy.vysledovka</typSesK><typVypSestavyK>typVypSestavy.plny</typVypSestavyK>"
                + "<rokOd>" + ROK + "</rokOd><mesicOd>4</mesicOd><rokDo>" + ROK + "</rokDo><mesicDo>4</mesicDo></sestava>");
        server.importXml("umisteni-uctu", umisteni("ROZV", "B", "31*") + umisteni("ROZV", "C", "221") + umisteni("VYSL", "I", "6*"));
        server.importXml("pricteni-rozdilu", "<pricteni-rozdilu><sestava>code:ROZV</sestava><radek>AKTIVA</radek>"
                + "<radekRozdilu>B</radekRozdilu></pricteni-rozdilu>");
        assertTrue(get("sestava/sestava-form-data.json").contains("\"kod\":\"ROZV\""));

        String xml = get(priznani);
        assertTrue(xml.contains("<radek bezne=\"800.00\" kod=\"B\" minule=\"0.00\"/>")
                && xml.contains("<radek bezne=\"1210.00\" kod=\"C\"") && xml.contains("<radek bezne=\"800.00\" kod=\"AKTIVA\"")
                && xml.contains("<radek bezne=\"800.00\" kod=\"I\""), xml);
    }

    @Test
    @Order(3)
    void yearEndClosingOpensTheNextPeriod() throws Exception {
        String uzavri = "ucetni-obdobi/uzavri-ucetni-obdobi?ucetniObdobi=code:" + ROK;
        String ucty = "&ucetOtv=code:701&ucetZav=code:702&ucetPre=code:710&ucetVys=code:431";
        server.importXml("mena", "<mena><kod>EUR</kod></mena>");
        server.importXml("cenik", "<cenik><kod>C1</kod><cenaZakl>260</cenaZakl></cenik>");
        // The item's base of 2000 plus VAT of 400 comes to 2400, which is 100 short of the 2500
        // total, so the rounding check on the next lines lists FVE. The foreign amount of 100 EUR
        // against 2500 CZK implies a rate of 25.
        server.importXml("faktura-vydana", "<faktura-vydana><kod>FVE</kod><typDokl>code:FAK</typDokl><mena>code:EUR</mena>"
                + "<datVyst>" + ROK + "-06-01</datVyst><sumCelkem>2500</sumCelkem><sumCelkemMen>100</sumCelkemMen>"
                + "<juhSum>2500</juhSum><juhSumMen>100</juhSumMen><polozkyFaktury><polozka><nazev>Služba</nazev>"
                + "<szbDph>21</szbDph><sumZkl>2000</sumZkl><sumDph>400</sumDph><sumCelkem>2500</sumCelkem><sumCelkemMen>100</sumCelkemMen></polozka></polozkyFaktury></faktura-vydana>");
        // The EUR bank account is tied to ledger account 221, so the revaluation of the EUR
        // receipt lands there.
        server.importXml("bankovni-ucet", "<bankovni-ucet><kod>KBE</kod><mena>code:EUR</mena><ucet>code:221</ucet></bankovni-ucet>");
        server.importXml("banka", "<banka><kod>BE1</kod><bsp>code:KBE</bsp><mena>code:EUR</mena><typPohybuK>typPohybu.prijem"
                + "</typPohybuK><datVyst>" + ROK + "-06-02</datVyst><sumCelkem>100</sumCelkem><typUcOp>code:UHR</typUcOp></banka>");
        assertTrue(get("ucetni-obdobi/check-zaokrouhleni-fav-obp.xml").contains("FVE"));
        assertError("Chybí hodnota povinného parametru 'ucetniObdobi'.", server.send("POST", "stav-uctu/prepocet-uctu", null));
        assertEquals(200, server.send("POST", "stav-uctu/prepocet-uctu?ucetniObdobi=code:" + ROK, null).statusCode());
        // 311 was 800, rises by 2500 from FVE and falls by 100 from BE1's UHR posting, giving
        // 3200.
        assertEquals(3200.0, stav("311", ""));
        assertError("Není založeno následující účetní období.", server.send("POST", uzavri + ucty, null));

        server.importXml("ucetni-obdobi", "<ucetni-obdobi><kod>" + (ROK + 1) + "</kod><platiOdData>" + (ROK + 1)
                + "-01-01</platiOdData><platiDoData>" + (ROK + 1) + "-12-31</platiDoData></ucetni-obdobi>");
        assertError("Chybí povinný parametr 'ucetVys'.", server.send("POST", uzavri + ucty.replace("&ucetVys=code:431", ""), null));
        // Swaps the opening account for 702, which the chart marks as a closing account, and the
        // parameter ucetOtv is named as the invalid one.
        assertError("'ucetOtv'", server.send("POST", uzavri + ucty.replace("701", "702"), null));
        assertTrue(get("ucetni-obdobi/meny-bez-kurzu.xml?ucetniObdobi=code:" + ROK).contains("<kodyMen>EUR</kodyMen>"));
        assertError("Nebyly zadány všechny potřebné kurzy", server.send("POST", uzavri + ucty + "&preceneniNeuhrDokl=true", null));
        // %5B and %5D are the encoded brackets of kurz[EUR]. The rate is 26 per 1 EUR.
        assertEquals(200, server.send("POST", uzavri + ucty + "&preceneniNeuhrDokl=true&preceneniBanAPok=true&kurz%5BEUR%5D=26&kurzMnozstvi%5BEUR%5D=1",
                null).statusCode());
        // Polls up to 60 times at 500 ms, roughly 30 s, until the period reports itself closed.
        for (int i = 0; i < 60 && !get("ucetni-obdobi.xml").contains("<uzavreno>true"); i++) {
            Thread.sleep(500);
        }
        assertTrue(get("ucetni-obdobi/meny-pro-preceneni.xml?ucetniObdobi=code:" + ROK).contains("<kurz>26.0</kurz>"));
        // Revaluation lines carry the year as their code. FVE's 100 EUR at 26 is 2600 against its
        // 2500, a gain of 100. BE1's 100 EUR at 26 is 2600 against the 100 booked, a gain of 2500.
        assertTrue(denik("&stavZauctovani=true").containsAll(List.of(ROK + " 311 663 100.0", ROK + " 221 663 2500.0")));
        assertEquals(0.0, stav("311", ""));
        String dalsi = "&ucetniObdobi=" + (ROK + 1);
        // The next period opens 311 at 3200 + 100 from the revaluation gain. It opens 221 at 1210
        // + 100 + 2500 = 3810.
        assertEquals(3300.0, stav("311", dalsi));
        assertEquals(3810.0, stav("221", dalsi));
        // The year's result is carried onto 431 with the credit sign. The tax records summed below
        // come to the same 6500.
        assertEquals(-6500.0, stav("431", dalsi));
        assertEquals(200, server.send("POST", "dan-evid/prepocet-dan-evid?ucetniObdobi=code:" + ROK, null).statusCode());
        JSONArray danEvid = rows("dan-evid", "limit=1000");
        double prijem = 0;
        for (int i = 0; i < danEvid.length(); i++) {
            prijem += danEvid.getJSONObject(i).getDouble("prijem");
        }
        assertEquals(6500.0, prijem, danEvid.toString());
        // C1's base price of 260 at the year-end rate of 26 gives 10 EUR. At 1 January no rate
        // exists yet, until the rate of 25 is imported, which gives 260 / 25 = 10.4.
        assertEquals(10.0, rows("individualni-cenik", "currency=EUR&date=" + ROK + "-12-31").getJSONObject(0).getDouble("cenaZakl"));
        assertError("Měna EUR nemá ke dni", server.send("GET", "individualni-cenik.json?currency=EUR&date=" + ROK + "-01-01", null));
        server.importXml("kurz", "<kurz><mena>code:EUR</mena><platiOdData>" + ROK + "-01-01</platiOdData><kurz>25</kurz></kurz>");
        assertEquals(10.4, rows("individualni-cenik", "currency=EUR&date=" + ROK + "-01-01").getJSONObject(0).getDouble("cenaZakl"));
    }

    /**
     * Builds one posting rule from a code, a debit account and a credit account, each referenced
     * by code.
     */
    private static String predpis(String kod, String md, String dal) {
        return "<predpis-zauctovani><kod>" + kod + "</kod><mdUcet>code:" + md + "</mdUcet><dalUcet>code:" + dal
                + "</dalUcet></predpis-zauctovani>";
    }

    /**
     * Builds one placement of an account mask onto a statement row, for example "31*" onto row B
     * of ROZV.
     */
    private static String umisteni(String sestava, String radek, String ucty) {
        return "<umisteni-uctu><sestava>code:" + sestava + "</sestava><radek>" + radek + "</radek><ucty>" + ucty
                + "</ucty></umisteni-uctu>";
    }

    /**
     * @return the journal's rows as "kod MD Dal amount"
     */
    private static List<String> denik(String query) throws Exception {
        List<String> result = new ArrayList<>();
        // The custom detail limits each row to the four fields used, and the limit of 1000 keeps
        // the journal from being paged.
        JSONArray rows = rows("ucetni-denik", "limit=1000&detail=custom:kod,mdUcet,dalUcet,sumCelkem" + query);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            // optString returns "" when an account is absent, and the "code:" prefix is stripped
            // so rows read as "FV1 311 604 1000.0".
            result.add(r.getString("kod") + " " + r.optString("mdUcet").replace("code:", "") + " "
                    + r.optString("dalUcet").replace("code:", "") + " " + r.getDouble("sumCelkem"));
        }
        return result;
    }

    /**
     * Returns the closing balance (konStav) of one account. The extra query can pick another
     * period, and the result is 0 when the account has no row.
     */
    private static double stav(String ucet, String query) throws Exception {
        JSONArray rows = rows("stav-uctu", "filtrUcty=" + ucet + query);
        return rows.length() == 0 ? 0 : rows.getJSONObject(0).getDouble("konStav");
    }

    private static List<String> ucty(JSONArray rows) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            result.add(rows.getJSONObject(i).getString("ucet").replace("code:", ""));
        }
        // Sorted so that comparisons do not depend on the order the server lists the accounts in.
        result.sort(null);
        return result;
    }

    private static JSONArray rows(String evidence, String query) throws Exception {
        // The JSON answer wraps its list in a "talretro" object, under a key equal to the evidence
        // name.
        return new JSONObject(get(evidence + ".json?" + query)).getJSONObject("talretro").getJSONArray(evidence);
    }

    private static String get(String path) throws Exception {
        HttpResponse<String> response = server.send("GET", path, null);
        // Fails the test on any status other than 200 and puts the path and body into the message.
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return response.body();
    }

    /**
     * Error answers must be status 400, and their body must contain the expected message text.
     */
    private static void assertError(String message, HttpResponse<String> response) {
        assertEquals(400, response.statusCode(), response.body());
        assertTrue(response.body().contains(message), response.body());
        assertFalse(response.body().isEmpty());
    }
}
