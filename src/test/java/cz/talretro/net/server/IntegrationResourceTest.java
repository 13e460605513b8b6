package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.standin.DoplnkyObchod;
import cz.talretro.standin.EetBrana;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The integration jobs of group E (IntegrationResource) over HTTP, with the stand-ins of the EET
 * gateway and of the addon store.
 */
class IntegrationResourceTest {

    /**
     * A camt.053 statement with two entries: a 1500.00 credit whose creditor reference is
     * VS2026001, and a 200.50 debit. The bank test expects both entries to be created and the
     * variable symbol 2026001 to be read from that reference.
     */
    private static final String CAMT = "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:camt.053.001.02\"><BkToCstmrStmt>"
            + "<Stmt><Id>2026-1</Id><Acct><Id><IBAN>CZ6508000000192000145399</IBAN></Id></Acct>"
            + "<Ntry><Amt Ccy=\"CZK\">1500.00</Amt><CdtDbtInd>CRDT</CdtDbtInd><BookgDt><Dt>2026-01-10</Dt></BookgDt>"
            + "<NtryDtls><TxDtls><RmtInf><Strd><CdtrRefInf><Ref>VS2026001</Ref></CdtrRefInf></Strd></RmtInf></TxDtls></NtryDtls>"
            + "<AddtlNtryInf>Platba</AddtlNtryInf></Ntry>"
            + "<Ntry><Amt Ccy=\"CZK\">200.50</Amt><CdtDbtInd>DBIT</CdtDbtInd><BookgDt><Dt>2026-01-12</Dt></BookgDt></Ntry>"
            + "</Stmt></BkToCstmrStmt></Document>";

    /**
     * Shared by every test, and set only in start.
     */
    private static TestServer server;
    private static EetBrana eet;
    private static DoplnkyObchod obchod;

    @BeforeAll
    static void start() throws Exception {
        Properties config = new Properties();
        // Passed to TestServer.start as server configuration, before any request is sent.
        config.setProperty("integration.authTokenPart", "serverPart");
        server = TestServer.start("i18_integrace", config);
        eet = new EetBrana(0);
        // Addons 7 and 8 are integrations and 9 is a theme, which the addon test expects to be
        // refused. Addon 8, the one listed in the set, later gets a config that points to an
        // activation confirmation.
        obchod = new DoplnkyObchod(Map.of(7, "integration", 8, "integration", 9, "theme"), Set.of(8), 0);
        // CAMT carries the statement format camt_053. PAIN001 is assigned later as the
        // payment-order format of account 1.
        server.importXml("el-ban-format", "<el-ban-format><kod>CAMT</kod><formatVypis>camt_053</formatVypis></el-ban-format>"
                + "<el-ban-format><kod>PAIN001</kod></el-ban-format>");
        // BU, expected as id 1, reads statements through CAMT. BEZ, expected as id 2, has no
        // statement format, which is why loading a statement into it fails with 400.
        server.importXml("bankovni-ucet", "<bankovni-ucet><kod>BU</kod><modul>BAN</modul><iban>CZ6508000000192000145399</iban>"
                + "<elBanFormatVypis>code:CAMT</elBanFormatVypis></bankovni-ucet><bankovni-ucet><kod>BEZ</kod></bankovni-ucet>");
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.stop();
            eet.close();
            obchod.close();
        }
    }

    @Test
    void bankStatementCreatesBankDocumentsOnce() throws Exception {
        // The first load creates both entries. The second load, through the JSON variant, must
        // report both as already existing instead of creating duplicates.
        String first = call("POST", "bankovni-ucet/1/nacteni-vypisu.xml", CAMT, 200);
        assertEquals(2, count(first, "<created>true</created>"), first);
        String again = call("POST", "bankovni-ucet/1/nacteni-vypisu.json", CAMT, 200);
        assertEquals(2, count(again, "doklad již existuje"), again);
        String banka = call("GET", "banka.xml", null, 200);
        // Only the 1500.0 credit is checked in the bank list. Its varSym 2026001 is the reference
        // VS2026001 with the letters removed.
        assertTrue(banka.contains("<sumCelkem>1500.0</sumCelkem>") && banka.contains("<varSym>2026001</varSym>"), banka);
        assertTrue(call("POST", "bankovni-ucet/2/nacteni-vypisu", CAMT, 400).contains("formát elektronického výpisu"));
        // Online statement download is expected to be refused with 402 and a licence message.
        assertTrue(call("POST", "bankovni-ucet/nacti-vypisy-online", null, 402).contains("licenci"));

        // the import of the bundled camt.053 transformation and its check of the namespace
        String imported = call("PUT", "banka.xml?format=camt_053&dry-run=true", CAMT, 200);
        // The dry run still reports two created records, and the DBIT entry maps to
        // typPohybu.vydej.
        assertTrue(imported.contains("<created>2</created>") && imported.contains("<typPohybuK>typPohybu.vydej</typPohybuK>"), imported);
        // Changing the namespace to camt.052 must be refused with 400, and the message names the
        // namespace it received.
        assertTrue(call("PUT", "banka.xml?format=camt_053", CAMT.replace("camt.053", "camt.052"), 400).contains("camt.052"));
    }

    @Test
    void paymentOrderIsWrittenToTheBankFileOnce() throws Exception {
        server.importXml("prikaz-k-uhrade", "<prikaz-k-uhrade><banka>1</banka><datSplat>2026-02-10</datSplat></prikaz-k-uhrade>");
        // An order with no items is refused. The item below is linked to it through prikaz 1.
        assertTrue(call("POST", "prikaz-k-uhrade/1/prikaz", null, 400).contains("nemá žádné položky"));
        server.importXml("prikaz-k-inkasu-polozka", "<prikaz-k-inkasu-polozka><prikaz>1</prikaz>"
                + "<iban>CZ0800000000001234567899</iban><castka>1234.5</castka><varSym>77</varSym></prikaz-k-inkasu-polozka>");
        // With no order format on the account, the output is one semicolon line of IBAN, amount
        // with a decimal comma, variable symbol and due date, ended by CRLF.
        assertEquals("CZ0800000000001234567899;1234,50;77;2026-02-10\r\n", call("POST", "prikaz-k-uhrade/1/prikaz", null, 200));
        // A second send is refused until zrusit-odeslani clears the sent state, so the order can
        // be written again in another format.
        assertTrue(call("POST", "prikaz-k-uhrade/1/prikaz", null, 400).contains("již odeslán"));
        call("POST", "prikaz-k-uhrade/1/zrusit-odeslani", null, 200);
        // Assigning PAIN001 switches the output to pain.001 XML, where the same amount is written
        // with a dot as 1234.50.
        server.importXml("bankovni-ucet/1", "<bankovni-ucet><elBanFormatPrikaz>code:PAIN001</elBanFormatPrikaz></bankovni-ucet>");
        String pain = call("POST", "prikaz-k-uhrade/1/prikaz", null, 200);
        assertTrue(pain.contains("pain.001") && pain.contains("<InstdAmt Ccy=\"CZK\">1234.50</InstdAmt>"), pain);
        assertTrue(call("POST", "prikaz-k-uhrade/1/send-prikaz-fio", null, 400).contains("Licence"));
    }

    @Test
    void certificateWithKeySignsAndOneWithoutIsRefused() throws Exception {
        KeyStore p12 = keyStore("Podpis");
        // The upload password matches the one used in keyStore, so the server can read the private
        // key.
        assertEquals(200, upload("certifikat/create-certifikat?heslo=p12", p12).statusCode());
        X509Certificate cert = (X509Certificate) p12.getCertificate("k");
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        // A PEM file holds only the certificate, so a certificate without a key is refused.
        HttpResponse<byte[]> bezKlice = server.sendBytes("POST", "certifikat/create-certifikat", pem.getBytes(), "application/x-pem-file");
        assertEquals(400, bezKlice.statusCode());
        assertEquals(400, upload("certifikat/create-certifikat?heslo=spatne", p12).statusCode());
        // The Finbricks certificate endpoint answers 403 even for a valid store.
        assertEquals(403, upload("certifikat-finbricks/create-certifikat?merchantId=M", p12).statusCode());

        HttpResponse<byte[]> signed = server.sendBytes("POST", "certifikat/1/sign", "data".getBytes(), "text/plain");
        assertEquals(200, signed.statusCode());
        // The CMS structure encapsulates the signed bytes, so its content must equal the uploaded
        // "data".
        CMSSignedData cms = new CMSSignedData(signed.body());
        assertArrayEquals("data".getBytes(), (byte[]) cms.getSignedContent().getContent());
        // An XML body gets an XML-DSig Signature element instead of a CMS blob.
        assertTrue(new String(server.sendBytes("POST", "certifikat/1/sign", "<a/>".getBytes(), "application/xml").body())
                .contains("<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"));
        String faktura = value(server.importXml("faktura-vydana", "<faktura-vydana><kod>PODP1</kod></faktura-vydana>"), "id");
        // With a signing certificate present, the ISDOC export of an invoice is signed.
        assertTrue(call("GET", "faktura-vydana/" + faktura + ".isdoc", null, 200).contains("<Signature xmlns="));
        byte[] pdf = server.sendBytes("GET", "faktura-vydana/" + faktura + ".pdf?report-sign=if-possible", null, "application/pdf").body();
        // ISO-8859-1 maps each byte to one char, so the PDF's /ByteRange signature entry can be
        // found by a text search.
        assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).contains("/ByteRange"));
    }

    @Test
    void eetSendSignsTheReceiptAndSavesTheFiscalCode() throws Exception {
        server.importXml("param", "<param><paramK>EET_URL</paramK><hodnota>" + eet.getUrl() + "</hodnota></param>");
        server.importXml("pokladni-pohyb", "<pokladni-pohyb><kod>P1</kod><modul>POK</modul><datVyst>2026-02-01</datVyst>"
                + "<eetTypK>eetTyp.anoBezny</eetTypK><sumCelkem>121</sumCelkem></pokladni-pohyb>");
        // The id is read from a filtered list, because the import result is not used here.
        String id = Pattern.compile("<id>(\\d+)</id>").matcher(call("GET", "pokladni-pohyb/(kod='P1').xml", null, 200))
                .results().findFirst().orElseThrow().group(1);
        // Sending before any EET certificate is uploaded must fail with 400.
        assertTrue(call("POST", "pokladni-pohyb/" + id + "/send-eet", null, 400).contains("certifikát EET"));

        KeyStore p12 = keyStore("CZ00000019");
        // The certificate CN and eetEvidJednotka 11 become the first two fields of the signed EET
        // data below.
        assertEquals(200, upload("certifikat-eet/create-certifikat?heslo=p12&eetEvidJednotka=11", p12).statusCode());
        String bezData = value(server.importXml("pokladni-pohyb", "<pokladni-pohyb><kod>P2</kod><modul>POK</modul><eetTypK>eetTyp.anoBezny"
                + "</eetTypK><sumCelkem>50</sumCelkem></pokladni-pohyb>"), "id");
        // P2 has no datVyst, so the send is refused with exactly this message.
        assertEquals("Položka 'datVyst' je povinná.", call("POST", "pokladni-pohyb/" + bezData + "/send-eet", null, 400));
        String sent = call("POST", "pokladni-pohyb/" + id + "/send-eet.xml", null, 200);
        String pkp = value(sent, "eetPkp");
        // The PKP must be a SHA256withRSA signature over CN|unit|module|code|issue time|amount.
        // The issue time is local midnight with the zone offset, for example
        // 2026-02-01T00:00:00+01:00 in a UTC+1 zone, and 121 is written as 121.00.
        String data = "CZ00000019|11|POK|P1|" + LocalDate.of(2026, 2, 1).atStartOfDay(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")) + "|121.00";
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(p12.getCertificate("k"));
        verify.update(data.getBytes(StandardCharsets.UTF_8));
        assertTrue(verify.verify(Base64.getDecoder().decode(pkp)), data);
        // The BKP is the uppercase hex SHA-1 of the decoded PKP, which is 40 characters long.
        String sha1 = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(Base64.getDecoder().decode(pkp)));
        // The lookahead adds a dash after every 8 characters except at the end, which gives five
        // groups joined by four dashes.
        assertEquals(sha1.replaceAll("(.{8})(?!$)", "$1-"), value(sent, "eetBkp"));
        assertTrue(value(sent, "eetFik").matches("[0-9a-f-]{36}"), sent);
        // Auto-send for this already processed receipt answers result false.
        assertEquals("false", value(call("POST", "pokladni-pohyb/" + id + "/auto-send-eet", null, 200), "result"));
    }

    @Test
    void addonLifecycleRunsAgainstTheStoreAndBillingRefuses() throws Exception {
        // Before the store params exist, activation is refused as switched off.
        assertTrue(call("POST", "doplnek/activate?addonStoreId=7&bankId=1", null, 400).contains("vypnuté"));
        server.importXml("param", "<param><paramK>DOPLNKY_OBCHOD_URL</paramK><hodnota>" + obchod.getUrl() + "</hodnota></param>"
                + "<param><paramK>DOPLNKY_TESTOVACI_REZIM</paramK><hodnota>true</hodnota></param>"
                + "<param><paramK>DOPLNKY_TESTOVACI_URL</paramK><hodnota>" + obchod.getUrl() + "</hodnota></param>");
        // Addon 9 is a theme, so activation is refused because it is not an integration.
        assertTrue(call("POST", "doplnek/activate?addonStoreId=9&bankId=1", null, 400).contains("integrace"));
        assertTrue(call("POST", "doplnek/activate?addonStoreId=7", null, 400).contains("bankId"));
        // This first activation becomes doplnek/1, the id used by the calls below.
        assertTrue(call("POST", "doplnek/activate?addonStoreId=7&bankId=1", null, 200).contains("statusDoplnku.aktivni"));
        call("POST", "doplnek/1/pause", null, 200);
        // Pausing an addon that is already paused is refused.
        assertTrue(call("POST", "doplnek/1/pause", null, 400).contains("Pozastavený"));
        call("POST", "doplnek/1/unpause", null, 200);
        call("POST", "doplnek/1/broken?message=vypadek", null, 200);
        assertTrue(call("GET", "doplnek/1.xml", null, 200).contains("<statusMessage>vypadek</statusMessage>"));
        call("POST", "doplnek/1/fixed", null, 200);
        // The status answer must carry the store's status path for addonId 1.
        assertTrue(call("GET", "doplnek/1/status", null, 200).contains("/integrator/status?addonId=1"));

        String callback = obchod.getUrl() + "/app";
        String podpis = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(obchod.getUrl()
                + "/integrator/podpis?addonId=1&callbackUrl=" + callback)).build(), HttpResponse.BodyHandlers.ofString()).body();
        String redirect = "doplnek/1/build-authorized-redirect-url?callbackUrl=" + URLEncoder.encode(callback, StandardCharsets.UTF_8);
        // The callback gets an authToken query parameter appended to it.
        assertTrue(call("GET", redirect + "&podpis=" + podpis, null, 200).contains(callback + "?authToken=ey"));
        // Prefixing the signature with 00 must make the server reject it.
        assertEquals(400, server.send("GET", redirect + "&podpis=00" + podpis, null).statusCode());
        // Deactivating addon 1 is refused with 402, while addon 2 below can be deactivated.
        assertEquals(402, server.send("POST", "doplnek/1/deactivate", null).statusCode());

        // This second activation becomes doplnek/2.
        call("POST", "doplnek/activate?addonStoreId=8&bankId=1", null, 200);
        // The config contains the activation confirmation path in URL-encoded form.
        assertTrue(call("GET", "doplnek/2/config", null, 200).contains("doplnek%2F2%2Fpotvrzeni-aktivace"));
        assertEquals(402, server.send("POST", "doplnek/2/potvrzeni-aktivace", null).statusCode());
        call("POST", "doplnek/2/deactivate", null, 200);
        // After deactivation, addon 2 no longer appears in the addon list.
        assertFalse(call("GET", "doplnek.xml", null, 200).contains("<id>2</id>"));
    }

    @Test
    void jmhzViewerDataIsDownloadedFromTheTemporaryArea() throws Exception {
        // This submission header gets id 1, which is what hlavPodaniId=1 in the request below
        // refers to.
        server.importXml("jmhz-podani-hlav", "<jmhz-podani-hlav><rok>2026</rok><mesic>1</mesic>"
                + "<guid>6f1c2a44-1b2c-4d5e-8f90-123456789abc</guid></jmhz-podani-hlav>");
        HttpResponse<String> storno = server.send("GET", "jmhz.xml?rok=2026&mesic=1&typPodani=typPodaniMh.S&hlavPodaniId=1", null);
        assertEquals(200, storno.statusCode(), storno.body());
        // The generated data is also stored in a temporary area, and its path comes back in
        // Content-Location. Fetching that path must return the same body.
        String location = storno.headers().firstValue("Content-Location").orElseThrow();
        assertEquals(storno.body(), call("GET", location, null, 200));
        // An unknown storage key gives 404.
        assertEquals(404, server.send("GET", "jmhz/download-viewer-data?storageKey=x", null).statusCode());
    }

    @Test
    void licenceGatedServicesAnswerTheRefusal() throws Exception {
        // The path starts with /, so it is sent without the per-company prefix that the other
        // calls use.
        assertTrue(call("GET", "/workflow/i18_integrace/process-definitions", null, 402).contains("REST API"));
        // Basic credentials that are not valid for this server give 401.
        assertEquals(401, server.sendAuth("Basic eDp5", "GET", "/workflow/i18_integrace/tasks", null).statusCode());
        server.importXml("e-invoicing", "<e-invoicing><companyUuid>5b0b0e8e-1111-4222-8333-444455556666</companyUuid></e-invoicing>");
        assertTrue(call("GET", "e-faktury-k-importu.xml", null, 400).contains("License"));
        server.importXml("faktura-vydana", "<faktura-vydana><kod>F1</kod><modul>FAV</modul></faktura-vydana>");
        // The e-invoicing state of a plain issued invoice answers 404.
        assertEquals(404, server.send("GET", "faktura-vydana/1/stav-e-fakturace.xml", null).statusCode());
        server.importXml("el-ban-format", "<el-ban-format><kod>FINBRICKS</kod></el-ban-format>");
        String ucet = value(server.importXml("bankovni-ucet", "<bankovni-ucet><kod>FB</kod><bic>GIBACZPX</bic>"
                + "<iban>CZ6508000000192000145399</iban><elBanFormatVypis>code:FINBRICKS</elBanFormatVypis></bankovni-ucet>"), "id");
        // Requesting an AISP activation URL for an account with the FINBRICKS format is refused
        // with 402.
        assertTrue(call("POST", "bankovni-ucet/" + ucet + "/aktivacni-url?scope=AISP", null, 402).contains("Finbricks"));
    }

    /**
     * Sends the request and asserts the status, with the response body as the failure message. It
     * returns the body for further checks.
     */
    private static String call(String method, String path, String body, int status) throws Exception {
        HttpResponse<String> response = server.send(method, path, body);
        assertEquals(status, response.statusCode(), response.body());
        return response.body();
    }

    private static HttpResponse<byte[]> upload(String path, KeyStore p12) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The store password p12 equals the key entry password, which is the password the upload
        // URLs pass as heslo.
        p12.store(out, "p12".toCharArray());
        return server.sendBytes("POST", path, out.toByteArray(), "application/x-pkcs12");
    }

    /**
     * @return a PKCS#12 store (password p12) with an RSA key and its self-signed certificate "k"
     */
    private static KeyStore keyStore(String cn) throws Exception {
        // A 2048-bit RSA key is used, which also serves SHA256withRSA for the EET signature.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + cn);
        long now = System.currentTimeMillis();
        // The certificate is self-signed, because the same name is both issuer and subject. It has
        // serial 1 and is valid from one day ago until 365 days ahead.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(now - 86_400_000L), new Date(now + 86_400_000L * 365), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store. A key store must be loaded before setKeyEntry
        // will accept an entry.
        ks.load(null, null);
        ks.setKeyEntry("k", pair.getPrivate(), "p12".toCharArray(), new Certificate[] {cert});
        return ks;
    }

    /**
     * Returns the text of the first element with this name and fails the test if there is none.
     * The text may not contain '<'.
     */
    private static String value(String xml, String element) {
        Matcher m = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(xml);
        assertTrue(m.find(), xml);
        return m.group(1);
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty pieces, so the piece count minus one equals the number of
        // occurrences. For example, "a<x>b<x>" split on "<x>" gives ["a","b",""], which counts 2.
        // Pattern.quote makes the part match literally.
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
