/*
 * Runs document jobs against one shared server wired to an in-process SMTP server. The jobs cover
 * mail, QR payment codes, cash payments, advance deductions and advance tax documents, payment
 * pairing, receipt posting, contract invoicing and valorisation, stock recomputation, inventory
 * and price calculation. Setup creates the partners, document types, series and registers the jobs
 * refer to by code. Each test then imports its own documents under distinct codes and drives the
 * jobs through HTTP. The call helper checks the expected status and returns the body, which for a
 * 400 is the bare error message. The value and id helpers pull single values out of XML answers.
 * All the tests share one database, so the counts read from SMTP and from listings include
 * whatever earlier tests created.
 */
package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of group D (DocumentJobsResource) over HTTP from the program's start: mail of documents
 * and payslips to a local SMTP, payment QR, cash payment, advances and ZDD, pairing of payments
 * (with the difference posted as an internal document), receipts, contracts, the warehouse, the
 * inventory and pricing.
 */
class I17DocumentJobsTest {

    private static GreenMail smtp;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // dynamicPort lets GreenMail choose a free port, so the server is configured with the port
        // actually bound, not 3025.
        smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        Properties config = new Properties();
        config.setProperty("smtp.host", "127.0.0.1");
        config.setProperty("smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        config.setProperty("smtp.from", "firma@example.test");
        server = TestServer.start("i17_documents", config);
        // ODB has a company address and a primary contact with its own address. BEZ has no address
        // at all, which is what triggers the "at least one recipient" error.
        server.importXml("adresar", "<adresar><kod>ODB</kod><email>odb@example.test</email><kontakty><kontakt>"
                + "<prijmeni>Novák</prijmeni><email>novak@example.test</email><primarni>true</primarni></kontakt></kontakty></adresar>"
                + "<adresar><kod>BEZ</kod></adresar>");
        // FAK is a plain invoice type, ZAL is an advance invoice, and UCT is marked as posting.
        server.importXml("typ-faktury-vydane", "<typ-faktury-vydane><kod>FAK</kod></typ-faktury-vydane><typ-faktury-vydane>"
                + "<kod>ZAL</kod><typDoklK>typDokladu.zalohFaktura</typDoklK></typ-faktury-vydane>"
                + "<typ-faktury-vydane><kod>UCT</kod><ucetni>true</ucetni></typ-faktury-vydane>");
        // Number series: PP for the cash module and ID for internal documents.
        server.importXml("rada", "<rada><kod>PPR</kod><prefix>PP</prefix><modul>POK</modul></rada>"
                + "<rada><kod>INTR</kod><prefix>ID</prefix><modul>INT</modul></rada>");
        server.importXml("pokladna", "<pokladna><kod>KASA</kod></pokladna>");
        server.importXml("bankovni-ucet", "<bankovni-ucet><kod>KB</kod></bankovni-ucet>");
        // STD numbers both receipts and issues from PPR. A is for receipts only.
        server.importXml("typ-pokladniho-dokladu", "<typ-pokladniho-dokladu><kod>STD</kod><radaPrijem>code:PPR</radaPrijem>"
                + "<radaVydej>code:PPR</radaVydej></typ-pokladniho-dokladu><typ-pokladniho-dokladu><kod>A</kod>"
                + "<typPohybuK>typPohybu.prijem</typPohybuK><radaPrijem>code:PPR</radaPrijem></typ-pokladniho-dokladu>");
        // ROZ has a receipt series only and nothing for the payment direction.
        server.importXml("typ-interniho-dokladu", "<typ-interniho-dokladu><kod>ROZ</kod><radaPrijem>code:INTR</radaPrijem>"
                + "</typ-interniho-dokladu>");
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.stop();
        }
        smtp.stop();
    }

    @Test
    void mailQrAndPayslips() throws Exception {
        String fv = faktura("M1", "ODB", 1210, "<iban>CZ6508000000192000145399</iban><varSym>77</varSym>"
                + "<isdocPrilohaMailu>true</isdocPrilohaMailu>");
        // With no recipients given, the mail goes to the primary contact's address, not to the
        // company address, as mails[0] shows below.
        call("POST", "faktura-vydana/" + fv + "/odeslani-dokladu", 200);
        // The explicit To and Cc add one stored message per recipient, so the total reaches 3, and
        // the subject given here replaces the default.
        call("POST", "faktura-vydana/" + fv + "/odeslani-dokladu?recipients=a@example.test&ccRecipients=b@example.test"
                + "&subject=Faktura%20M1&content=Dobry%20den", 200);
        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals("novak@example.test", ((jakarta.mail.internet.InternetAddress) mails[0].getAllRecipients()[0]).getAddress());
        assertEquals("Faktury vydané M1", mails[0].getSubject());
        String raw = new String(mails[0].getRawInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        // The raw source is read as US-ASCII just to find the attachment names. The ISDOC file is
        // attached because isdocPrilohaMailu is set on M1.
        assertTrue(raw.contains(".pdf") && raw.contains("Faktura_M1.isdocx"), raw);
        assertEquals(3, mails.length);
        assertEquals("Faktura M1", mails[2].getSubject());
        assertTrue(call("GET", "faktura-vydana/" + fv + ".xml", 200).contains("<stavMailK>stavMail.odeslano</stavMailK>"));
        assertEquals("Musí být uveden alespoň jeden adresát.",
                call("POST", "faktura-vydana/" + faktura("M2", "BEZ", 10, "") + "/odeslani-dokladu", 400));
        // Both automatic mailing jobs answer 402, not 400.
        assertEquals("Funkce není na licenci povolena.", call("POST", "faktura-vydana/auto-send-emails", 402));

        // The short payment descriptor takes the account from the IBAN, the amount with two
        // decimals, the currency, the variable symbol 77, and the invoice code as the message.
        assertEquals("SPD*1.0*ACC:CZ6508000000192000145399*AM:1210.00*CC:CZK*X-VS:77*MSG:M1",
                value(call("GET", "faktura-vydana/" + fv + "/doklad-qr-code", 200)));
        HttpResponse<byte[]> png = server.sendBytes("GET", "faktura-vydana/" + fv + "/generate-qr-image?size=120", null, "image/png");
        assertEquals("image/png", png.headers().firstValue("Content-Type").orElse(""));
        // Bytes 1 to 3 of every PNG file spell "PNG".
        assertEquals("PNG", new String(png.body(), 1, 3, StandardCharsets.US_ASCII));

        server.importXml("osoba-blizka-hlav", "<osoba-blizka-hlav><kod>ZAM1</kod></osoba-blizka-hlav>");
        server.importXml("mzda", "<mzda><osoba>code:ZAM1</osoba><rok>2026</rok><mesic>1</mesic><datumVypocet>2026-01-31"
                + "</datumVypocet><email>zam@example.test</email></mzda>");
        String mzda = id(call("GET", "mzda.xml", 200));
        // The payslip's own email is not used as a default recipient, so the call without
        // recipients is rejected.
        assertEquals("Musí být uveden alespoň jeden adresát.", call("POST", "mzda/" + mzda + "/send-email", 400));
        call("POST", "mzda/" + mzda + "/send-email?recipients=zam@example.test", 200);
        // One more message on top of the three from the invoice mail.
        assertEquals(4, smtp.getReceivedMessages().length);
        assertEquals("Funkce není na licenci povolena.", call("POST", "mzda/auto-send-emails", 402));
    }

    @Test
    void cashPaymentAdvancesAndZdd() throws Exception {
        String fv = faktura("H1", "ODB", 1210, "");
        // A zero amount is refused before anything is created.
        assertEquals("Zvolená částka musí být větší než 0.", call("POST", "faktura-vydana/" + fv + "/hotovostni-uhrada?castka=0", 400));
        // Returns the id of the new cash receipt in KASA, which is checked to carry the 500.
        String pok = value(call("POST", "faktura-vydana/" + fv + "/hotovostni-uhrada?castka=500&datumUhrady=2026-01-15", 200));
        assertTrue(call("GET", "pokladni-pohyb/" + pok + ".xml", 200)
                .matches("(?s).*<typPohybuK>typPohybu.prijem<.*<bsp ref=\"/c/i17_documents/pokladna/1.xml\">code:KASA<.*<sumCelkem>500.0<.*"));
        // The amount left is 1210 − 500 = 710.
        assertEquals("710.0", value(call("GET", "faktura-vydana/" + fv + "/zbyva-uhradit", 200)));
        server.importXml("faktura-vydana", "<faktura-vydana><id>" + fv + "</id><sumCelkem>1500</sumCelkem></faktura-vydana>");
        // After raising the total to 1500, 1000 is left, so 1100 exceeds it.
        assertEquals("Zvolená částka nesmí být větší než 1000.0.", call("POST", "faktura-vydana/" + fv + "/hotovostni-uhrada?castka=1100", 400));
        // Without an amount the call pays the whole rest. A second call then finds nothing left to
        // pay.
        call("POST", "faktura-vydana/" + fv + "/hotovostni-uhrada", 200);
        assertEquals("Faktura je již uhrazena.", call("POST", "faktura-vydana/" + fv + "/hotovostni-uhrada", 400));

        String zf = faktura("Z1", "ODB", 500, "", "ZAL");
        call("POST", "faktura-vydana/" + zf + "/hotovostni-uhrada", 200);
        String fv2 = faktura("H2", "ODB", 1210, "<polozkyFaktury><polozka><sumCelkem>1210</sumCelkem></polozka></polozkyFaktury>");
        // The paid 500 advance is offered for deduction and recommended in full.
        assertTrue(call("GET", "faktura-vydana/" + fv2 + "/zalohy-k-odpoctu.xml?relations=doporuceni", 200)
                .matches("(?s).*<castkyOdpocet>500.0</castkyOdpocet>.*<doporuceni>.*<celkem>500.0</celkem>.*"));
        String odpocet = "faktura-vydana/" + fv2 + "/vytvor-odpocet-zalohy-or-zdd?doklFakId=" + zf + "&castky=";
        assertEquals("Zvolená částka nesmí být větší než 500.0.", call("POST", odpocet + "600", 400));
        // Deducting 300 leaves 1210 − 300 = 910 to pay on H2 and 500 − 300 = 200 still deductible
        // from Z1.
        call("POST", odpocet + "300", 200);
        assertEquals("910.0", value(call("GET", "faktura-vydana/" + fv2 + "/zbyva-uhradit", 200)));
        assertTrue(call("GET", "faktura-vydana/" + fv2 + "/zalohy-k-odpoctu.xml", 200).contains("<castkyOdpocet>200.0<"));

        server.importXml("rada", "<rada><kod>ZDR</kod><prefix>ZD</prefix></rada>");
        server.importXml("typ-faktury-vydane", "<typ-faktury-vydane><kod>ZDD</kod><typDoklK>typDokladu.zdd</typDoklK>"
                + "<radaPrijem>code:ZDR</radaPrijem></typ-faktury-vydane>");
        // Makes ZDD the default type for advance tax documents, which vytvor-zdd needs.
        server.importXml("nastaveni", "<nastaveni><id>1</id><tdFavZalohovyDanDokl>code:ZDD</tdFavZalohovyDanDokl></nastaveni>");
        String zf2 = faktura("Z2", "ODB", 400, "", "ZAL");
        String b = banka("BZ", 400, "");
        // The advance of 400 is paired by hand with the payment of 400 before the tax document is
        // created from that payment.
        call("POST", "banka/" + b + "/rucni-parovani?uhrazeneFakCastky%5B" + zf2 + "%5D=400", 200);
        String zdd = id(call("POST", "banka/" + b + "/vytvor-zdd", 200));
        assertTrue(call("GET", "faktura-vydana/" + zdd + ".xml", 200).contains("<juhSum>0.0</juhSum>"));
        assertEquals("Pro vybraný doklad již existuje ZDD.", call("POST", "faktura-vydana/" + zdd + "/vytvor-vazbu-zdd?doklIntIdStr=" + b, 400));
        assertEquals("Vazba byla odstraněna.", value(call("POST", "faktura-vydana/" + zdd + "/zrus-vazbu-zdd", 200)));
        // The link can be removed only once, and the second attempt is refused.
        assertEquals("Vybraný zálohový daňový doklad nemá vazbu na úhradu.", call("POST", "faktura-vydana/" + zdd + "/zrus-vazbu-zdd", 400));
        // value() turns the escaped "&lt;" back into "<", so the answer can be compared as "...
        // <-> BZ".
        assertTrue(value(call("POST", "faktura-vydana/" + zdd + "/vytvor-vazbu-zdd?doklIntIdStr=" + b, 200)).endsWith("<-> BZ"));
    }

    @Test
    void pairingPostsTheDifference() throws Exception {
        String fv = faktura("P1", "ODB", 1210, "<varSym>501</varSym>");
        String b1 = banka("B1", 1200, "<varSym>501</varSym>");
        assertEquals("Parametr 'zauctovat-rozdil' obsahuje neplatnou hodnotu 'ne'!",
                call("POST", "banka/automaticke-parovani?rozdilCastka=20&rozdilZauctovat=ne", 400));
        // The tolerance of 20 covers the difference of 1210 − 1200 = 10. The call pairs one
        // document and posts the 10 as a paired internal document.
        assertEquals("1", value(call("POST", "banka/" + b1 + "/automaticke-parovani?rozdilCastka=20&rozdilZauctovat=true", 200)));
        assertTrue(call("GET", "faktura-vydana/" + fv + ".xml", 200).contains("<stavUhrK>stavUhr.uhrazeno</stavUhrK>"));
        String rozdil = call("GET", "interni-doklad.xml", 200);
        assertTrue(rozdil.contains("<sumCelkem>10.0</sumCelkem>") && rozdil.contains("<sparovano>true</sparovano>"), rozdil);
        // a line whose rest cannot be posted (ROZ has no series for payments) is skipped, the next one still pairs
        String fp2 = id(server.importXml("faktura-prijata", "<faktura-prijata><kod>HP</kod><firma>code:ODB</firma>"
                + "<varSym>601</varSym><sumCelkem>2000</sumCelkem></faktura-prijata>"));
        server.importXml("banka", "<banka><kod>HV</kod><bsp>code:KB</bsp><typPohybuK>typPohybu.vydej</typPohybuK><firma>code:ODB"
                + "</firma><varSym>601</varSym><sumCelkem>1990</sumCelkem></banka>");
        String fv4 = faktura("HA", "ODB", 1210, "<varSym>602</varSym>");
        banka("HB", 1210, "<varSym>602</varSym>");
        // The filter limits pairing to HV and HB. Only HB with HA is paired, HP still shows juhSum
        // 2000, and the result is the count 1.
        assertEquals("1", value(call("POST", "banka/automaticke-parovani?filter=(kod%20begins%20'H')&rozdilCastka=20"
                + "&rozdilZauctovat=true", 200)));
        assertEquals("0.0", value(call("GET", "faktura-vydana/" + fv4 + "/zbyva-uhradit", 200)));
        assertTrue(call("GET", "faktura-prijata/" + fp2 + ".xml", 200).contains("<juhSum>2000.0</juhSum>"));

        String fp = id(server.importXml("faktura-prijata", "<faktura-prijata><kod>FP1</kod><firma>code:ODB</firma>"
                + "<sumCelkem>50</sumCelkem></faktura-prijata>"));
        // Paying a received invoice in cash creates an issue (vydej), not a receipt.
        String vydej = value(call("POST", "faktura-prijata/" + fp + "/hotovostni-uhrada?castka=20", 200));
        assertTrue(call("GET", "pokladni-pohyb/" + vydej + ".xml", 200).contains("<typPohybuK>typPohybu.vydej<"));
        String fv2 = faktura("P2", "ODB", 1000, "");
        String fv3 = faktura("P3", "ODB", 300, "", "UCT");
        String b2 = banka("B2", 500, "");
        String stav = call("GET", "banka/" + b2 + "/aktualni-stav", 200);
        // The current state lists P3 among the documents B2 can still be paired with.
        assertTrue(stav.contains("<zbyvaSparovat>500.0</zbyvaSparovat>") && stav.contains("<kod>P3</kod>"), stav);
        // The message names the 1000 left on P2 and the 500 left on B2, against the 2000 asked
        // for.
        assertEquals("Částku 2000.0 nelze spárovat: doklad P2 zbývá uhradit 1000.0, úhradě B2 zbývá spárovat 500.0.",
                call("POST", "banka/" + b2 + "/rucni-parovani?uhrazeneFakCastky%5B" + fv2 + "%5D=2000", 400));
        assertEquals("Zbytek nelze zaúčtovat.", call("POST", "banka/" + b2 + "/rucni-parovani?uhrazeneFakCastky%5B" + fv2
                + "%5D=400&zbytekZauctovat=true", 400));
        // P3 is of the posting type UCT. With zbytekZauctovat its remaining 300 − 100 = 200 is
        // posted as an internal document, which leaves P3 at 0, while P2 keeps 1000 − 400 = 600.
        assertEquals("true", value(call("POST", "banka/" + b2 + "/rucni-parovani?uhrazeneFakCastky%5B" + fv2 + "%5D=400"
                + "&uhrazeneFakCastky%5B" + fv3 + "%5D=100&zbytekZauctovat=true", 200)));
        assertEquals("600.0", value(call("GET", "faktura-vydana/" + fv2 + "/zbyva-uhradit", 200)));
        assertEquals("0.0", value(call("GET", "faktura-vydana/" + fv3 + "/zbyva-uhradit", 200)));
        assertTrue(call("GET", "interni-doklad.xml", 200).contains("<sumCelkem>200.0</sumCelkem>"));
        assertTrue(call("GET", "banka/" + b2 + "/aktualni-stav", 200).contains("<zbyvaSparovat>0.0</zbyvaSparovat>"));
    }

    @Test
    void receiptsAndContracts() throws Exception {
        server.importXml("typ-prodejky", "<typ-prodejky><kod>KAS</kod></typ-prodejky>");
        server.importXml("prodejka", "<prodejka><kod>PR1</kod><typDokl>code:KAS</typDokl><datVyst>2026-02-03</datVyst>"
                + "<sumCelkem>1000</sumCelkem></prodejka><prodejka><kod>PR2</kod><typDokl>code:KAS</typDokl>"
                + "<datVyst>2026-02-03</datVyst><sumCelkem>250</sumCelkem></prodejka>");
        String zauctovat = "prodejka/zauctovat-prodejky?kasa=code:KAS&datum=";
        // The date in the message is written as day.month.year.
        assertEquals("Pro zvolené datum 04.02.2026 nebyly nalezeny žádné prodejky.", call("POST", zauctovat + "2026-02-04", 400));
        assertTrue(call("POST", zauctovat + "2026-02-03", 400).contains("vyžadován parametr 'pokladna'"));
        // A dry run answers 200 with an empty body.
        assertEquals("", call("POST", zauctovat + "2026-02-03&pokladna=code:KASA&typPokDokl=code:STD&dryRun=true", 200));
        // Both receipts of 3 February, 1000 + 250, go into one paired cash movement of 1250.
        assertTrue(call("POST", zauctovat + "2026-02-03&pokladna=code:KASA&typPokDokl=code:STD", 200).contains("<created>1</created>"));
        assertTrue(call("GET", "pokladni-pohyb/(sumCelkem%20=%201250).xml", 200).contains("<sparovano>true</sparovano>"));
        assertTrue(call("GET", "prodejka/(kod%20=%20'PR2').xml", 200).contains("<stavUhrK>stavUhr.uhrazeno</stavUhrK>"));
        server.importXml("forma-uhrady-cis", "<forma-uhrady-cis><kod>KARTA</kod><formaUhrK>formaUhr.karta</formaUhrK></forma-uhrady-cis>");
        server.importXml("rada", "<rada><kod>PHR</kod><prefix>PH</prefix><modul>PHL</modul></rada>");
        server.importXml("typ-pohledavky", "<typ-pohledavky><kod>KRT</kod><radaPrijem>code:PHR</radaPrijem></typ-pohledavky>");
        server.importXml("prodejka", "<prodejka><kod>PR3</kod><typDokl>code:KAS</typDokl><datVyst>2026-02-05</datVyst>"
                + "<sumCelkem>300</sumCelkem></prodejka>");
        server.importXml("payment-method", "<payment-method><doklFak>code:PR3</doklFak><formaUhradyCis>code:KARTA</formaUhradyCis>"
                + "<castka>300</castka></payment-method>");
        // %5B and %5D encode typPohledavky[code:KARTA], which maps the card payment form to
        // receivable type KRT. PR3's 300 paid by card therefore becomes a receivable.
        assertTrue(call("POST", zauctovat + "2026-02-05&pokladna=code:KASA&typPokDokl=code:STD&typPohledavky%5Bcode:KARTA%5D=code:KRT",
                200).contains("<created>1</created>"));
        assertTrue(call("GET", "pohledavka.xml", 200).contains("<sumCelkem>300.0</sumCelkem>"));

        server.importXml("rada", "<rada><kod>SMR</kod><prefix>SM</prefix><modul>FAV</modul></rada>");
        server.importXml("typ-faktury-vydane", "<typ-faktury-vydane><kod>SML</kod><radaPrijem>code:SMR</radaPrijem></typ-faktury-vydane>");
        // the contract without a type comes first: its failure leaves the next contracts their invoices
        server.importXml("smlouva", "<smlouva><kod>S2</kod><platiOd>2026-01-01</platiOd></smlouva><smlouva><kod>S1</kod><firma>code:ODB"
                + "</firma><typDokl>code:SML</typDokl><platiOd>2026-01-01</platiOd><periodaMesicu>1</periodaMesicu><polozkySmlouvy><polozka>"
                + "<nazev>Nájem</nazev><mnozMj>1</mnozMj><cenaMj>1000</cenaMj><szbDph>21</szbDph></polozka></polozkySmlouvy></smlouva>");
        String s1 = id(call("GET", "smlouva/(kod%20=%20'S1').xml", 200));
        String jedna = call("POST", "smlouva/" + s1 + "/generovani-faktur?datumGenerovani=2026-01-15", 200);
        // S1's first invoice takes the first number of series SMR, giving SM1.
        assertTrue(jedna.contains("<vygenerovaneDoklady>code:SM1</vygenerovaneDoklady>") && !jedna.contains("<chyby>"), jedna);
        // One item of 1000 at 21% VAT gives 1210.
        assertTrue(call("GET", "faktura-vydana/(kod%20=%20'SM1').xml", 200).contains("<sumCelkem>1210.0</sumCelkem>"));
        String vse = call("POST", "smlouva/generovani-faktur?datumGenerovani=2026-02-15", 200);
        // The run over all contracts still invoices S1 for February as SM2, even though S2 fails
        // for lack of a type and a company.
        assertTrue(vse.contains("code:SM2") && vse.contains("<chyby>S2: Smlouva nemá typ dokladu nebo firmu.</chyby>"), vse);
        assertEquals("K datu 15.03.2030 neexistuje žádné účetní období",
                call("POST", "smlouva/generovani-faktur?datumGenerovani=2030-03-15", 400));
        assertEquals("Element 'procentoValorizace' musí být uveden.", call("POST", "smlouva/valorizuj-smlouvy?rok=2026", 400));
        // A year with no contract values is refused, and the message names 2026.
        assertTrue(call("POST", "smlouva/valorizuj-smlouvy?rok=1990&procentoValorizace=5", 400).contains("hodnot 2026"));
        call("POST", "smlouva/valorizuj-smlouvy?rok=2026&procentoValorizace=5&filtr=kod%20=%20'S1'", 200);
        // The 5% valorisation raises 1000 to 1050.
        assertTrue(call("GET", "smlouva/" + s1 + "/polozkySmlouvy.xml", 200).contains("<cenaMj>1050.0</cenaMj>"));
    }

    @Test
    void warehouseInventoryAndPricing() throws Exception {
        server.importXml("sklad", "<sklad><kod>SK1</kod></sklad>");
        server.importXml("cenik", "<cenik><kod>C1</kod></cenik>");
        server.importXml("rada", "<rada><kod>SKR</kod><prefix>SP</prefix><modul>SKL</modul></rada>");
        server.importXml("typ-skladoveho-pohybu", "<typ-skladoveho-pohybu><kod>SKP</kod><radaVydej>code:SKR</radaVydej></typ-skladoveho-pohybu>");
        // A receipt of 10 and issues of 3 and 2 on card C1 in SK1 leave 5.
        for (String[] pohyb : new String[][] {{"PRI1", "prijem", "10"}, {"VYD1", "vydej", "3"}, {"VYD2", "vydej", "2"}}) {
            server.importXml("skladovy-pohyb", "<skladovy-pohyb><kod>" + pohyb[0] + "</kod><typDokl>code:SKP</typDokl><typPohybuK>"
                    + "typPohybu." + pohyb[1] + "</typPohybuK><datVyst>2026-01-05</datVyst><bsp>code:SK1</bsp><polozkyIntDokladu>"
                    + "<polozka><cenik>code:C1</cenik><sklad>code:SK1</sklad><mnozMjSkl>" + pohyb[2] + "</mnozMjSkl></polozka>"
                    + "</polozkyIntDokladu></skladovy-pohyb>");
        }
        assertTrue(call("GET", "skladova-karta.xml", 200).contains("<stavMJ>5.000000</stavMJ>"));
        // Deleting the issue of 2 brings the card back to 7.
        call("DELETE", "skladovy-pohyb/" + id(call("GET", "skladovy-pohyb/(kod%20=%20'VYD2').xml", 200)) + ".xml", 200);
        assertTrue(call("GET", "skladova-karta.xml", 200).contains("<stavMJ>7.000000</stavMJ>"));
        // Like the ledger recompute, the warehouse recompute requires the period parameter.
        assertEquals("Chybí hodnota povinného parametru 'ucetniObdobi'.", call("POST", "sklad/prepocet-skladu", 400));
        call("POST", "sklad/prepocet-skladu?ucetniObdobi=code:2026", 200);
        assertTrue(call("GET", "skladova-karta.xml", 200).contains("<stavMJ>7.000000</stavMJ>"));
        assertEquals("Přepočet konkrétních skladových karet není podporován.", call("POST", "skladova-karta/prepocet-skladu", 400));

        // Two order lines ask for 4 and 5 of C1 while only 7 are in stock.
        server.importXml("objednavka-in", "<objednavka-in><kod>OP1</kod><firma>code:ODB</firma><polozkyObchDokladu><polozka>"
                + "<cenik>code:C1</cenik><sklad>code:SK1</sklad><mnozMjSkl>4</mnozMjSkl></polozka><polozka><cenik>code:C1</cenik>"
                + "<sklad>code:SK1</sklad><mnozMjSkl>5</mnozMjSkl></polozka></polozkyObchDokladu></objednavka-in>");
        String op = id(call("GET", "objednavka-in.xml", 200));
        // Answers 403 until the settings allow requests for issue.
        assertEquals("Není povoleno generování požadavků na výdej.", call("POST", "sklad/realizuj-pozadavky", 403));
        server.importXml("nastaveni", "<nastaveni><id>1</id><sklGenerovatPozadavky>true</sklGenerovatPozadavky></nastaveni>");
        call("POST", "sklad/realizuj-pozadavky", 200);
        // The first line gets its full 4 and the second only the remaining 7 − 4 = 3.
        assertTrue(call("GET", "objednavka-in/" + op + "/polozkyObchDokladu.xml", 200)
                .matches("(?s).*<mnozMjReal>4.000000<.*<mnozMjReal>3.000000<.*"));
        call("POST", "objednavka-in/prepocitat-realizovatelnost", 200);
        // The recomputed requests on the card total 4 + 3 = 7.
        assertTrue(call("GET", "skladova-karta.xml", 200).contains("<pozadavkyMJ>7.000000</pozadavkyMJ>"));
        assertEquals("Akce je dostupná pro evidence: OBJEDNAVKA_IN", call("POST", "faktura-vydana/prepocitat-realizovatelnost", 400));

        server.importXml("inventura", "<inventura><datZahaj>2026-01-31</datZahaj></inventura>");
        String inv = "inventura/" + id(call("GET", "inventura.xml", 200));
        // The inventory picks up the one stock card, and the result is the count 1.
        assertEquals("1", value(call("POST", inv + "/vloz-polozky", 200)));
        call("POST", inv + "/aktualizuj-stavy", 200);
        assertEquals("Doklady byly úspěšně vygenerovány.", value(call("POST", inv + "/vygeneruj-doklady?typDoklId=code:SKP", 200)));
        // The generated document takes the first number of SKR, SP1, and issues the whole 7, so
        // the card ends at 0.
        assertTrue(call("GET", "skladovy-pohyb/(datVyst%20=%202026-01-31).xml?relations=polozkyIntDokladu", 200)
                .matches("(?s).*<kod>SP1</kod>.*<typPohybuK>typPohybu.vydej<.*<mnozMjSkl>7.000000<.*"));
        assertTrue(call("GET", "skladova-karta.xml", 200).contains("<stavMJ>0.000000</stavMJ>"));

        server.importXml("skupina-zbozi", "<skupina-zbozi><kod>SZ1</kod><procZakl>50</procZakl></skupina-zbozi>");
        // C2 gets a 20% markup on its own purchase price. C3 takes 50% from its goods group.
        server.importXml("cenik", "<cenik><kod>C2</kod><nakupCena>100</nakupCena><procZakl>20</procZakl></cenik>"
                + "<cenik><kod>C3</kod><nakupCena>200</nakupCena><skupZboz>code:SZ1</skupZboz></cenik>");
        call("POST", "cenik/spocti-ceny?filter=(kod%20=%20'C2')", 200);
        call("POST", "skupina-zbozi/spocti-ceny", 200);
        String ceny = call("GET", "cenik.xml", 200);
        // 100 + 20% gives 120 and 200 + 50% gives 300. The first comes from the price-list action
        // and the second from the group action.
        assertTrue(ceny.contains("<cenaZakl>120.0000</cenaZakl>") && ceny.contains("<cenaZakl>300.0000</cenaZakl>"), ceny);
        call("POST", "strom/create-strom-ceniku", 200);
        // The second call must not add another tree, so the node code appears exactly once.
        call("POST", "strom/create-strom-ceniku", 200);
        assertEquals(1, call("GET", "strom.xml", 200).split("<kod>STROM_CENIK</kod>").length - 1);
    }

    /**
     * Issues an invoice of the plain type FAK.
     */
    private static String faktura(String kod, String firma, double celkem, String xml) throws Exception {
        return faktura(kod, firma, celkem, xml, "FAK");
    }

    /**
     * The total is a double, so it is written into the XML as "1210.0". The id of the new invoice
     * is read from the import answer.
     */
    private static String faktura(String kod, String firma, double celkem, String xml, String typ) throws Exception {
        return id(server.importXml("faktura-vydana", "<faktura-vydana><kod>" + kod + "</kod><typDokl>code:" + typ + "</typDokl>"
                + "<firma>code:" + firma + "</firma><datVyst>2026-01-10</datVyst>"
                + "<sumCelkem>" + celkem + "</sumCelkem>" + xml + "</faktura-vydana>"));
    }

    /**
     * Creates a receipt into bank account KB from ODB and returns its id. The extra XML can add a
     * variable symbol.
     */
    private static String banka(String kod, double celkem, String xml) throws Exception {
        return id(server.importXml("banka", "<banka><kod>" + kod + "</kod><bsp>code:KB</bsp><typPohybuK>typPohybu.prijem"
                + "</typPohybuK><datVyst>2026-01-20</datVyst><firma>code:ODB</firma><sumCelkem>" + celkem + "</sumCelkem>"
                + xml + "</banka>"));
    }

    private static String call(String method, String path, int status) throws Exception {
        HttpResponse<String> response = server.send(method, path, null);
        // The path and body go into the failure message so that an unexpected status shows the
        // server's answer.
        assertEquals(status, response.statusCode(), path + ": " + response.body());
        return response.body();
    }

    private static String value(String result) {
        // DOTALL with a greedy group spans from the first <result> to the last </result>, across
        // line breaks.
        Matcher m = Pattern.compile("<result>(.*)</result>", Pattern.DOTALL).matcher(result);
        assertTrue(m.find(), result);
        // Only "&lt;" is unescaped. Other entities stay as they are.
        return m.group(1).replace("&lt;", "<");
    }

    private static String id(String xml) {
        // Takes the first numeric id in the answer, which is the created or listed record's id
        // when that record is the only one or the first.
        Matcher m = Pattern.compile("<id>(\\d+)</id>").matcher(xml);
        assertTrue(m.find(), xml);
        return m.group(1);
    }
}
