/*
 * Runs the company service endpoints against one server whose outgoing mail goes to an in-process
 * GreenMail SMTP, so the tests can read back what the server sent. GreenMail starts first because
 * its port is part of the server configuration. The server is then started for i14_firma, and two
 * adresar records are imported, ALFA (IČ 11111111) and BETA (IČ 22222222), which later tests
 * address as ids 1 and 2 or by code. Small helpers assert status 200, pull one regex capture out
 * of a reply, build blank PNGs and read wsetting rows straight over JDBC, so a test can compare
 * the HTTP view with what was stored. All tests share the server and its records, so users,
 * contacts and settings left by one test are visible to the others.
 */
package cz.talretro.net.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import cz.talretro.net.server.TestServer;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.objectstore.ObjectStore;
import cz.talretro.standin.RegistrFirem;
import cz.talretro.util.FlexiContainer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of group B (company services) and of the admins over HTTP, on the program started as
 * README says ({@link TestServer}), its mail going to GreenMail.
 */
class I14CompanyServicesTest {

    /**
     * Shared by all tests, and kept running until stop so that every test can count the mail it
     * received.
     */
    private static GreenMail smtp;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // dynamicPort lets GreenMail bind a free port instead of 3025, so the real port is only
        // known from getSmtp after start.
        smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        // The same u/p pair is later stored through set-smtp-conf, so the test mail has
        // credentials GreenMail accepts.
        smtp.setUser("u", "p");
        smtp.start();
        Properties config = new Properties();
        // These keys go in as extra configuration; TestServer adds its own keys on top of them.
        config.setProperty("smtp.host", "127.0.0.1");
        config.setProperty("smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        config.setProperty("smtp.from", "server@example.test");
        server = TestServer.start("i14_firma", config);
        // Both records are created in one PUT, in this order, which gives ALFA id 1 and BETA id 2.
        server.importXml("adresar", "<adresar><kod>ALFA</kod><nazev>Alfa</nazev><ic>11111111</ic></adresar>"
                + "<adresar><kod>BETA</kod><nazev>Beta</nazev><ic>22222222</ic></adresar>");
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.stop();
        }
        // GreenMail is started before the database assumption can skip the class, so it must be
        // stopped even when server is null.
        smtp.stop();
    }

    private static HttpResponse<String> send(String method, String path) throws Exception {
        return server.send(method, path, null);
    }

    /**
     * The body doubles as the failure message, so a wrong status shows the server's error text.
     */
    private static String ok(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /**
     * Takes capture group 1 of the first match; when nothing matches, the test fails and shows the
     * whole text.
     */
    private static String group(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), text);
        return m.group(1);
    }

    /**
     * A blank RGB image of the given size encoded as PNG, for checks that depend only on the
     * dimensions.
     */
    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static BufferedImage image(HttpResponse<byte[]> response) throws Exception {
        assertEquals(200, response.statusCode());
        return ImageIO.read(new ByteArrayInputStream(response.body()));
    }

    /**
     * Reads the stored value of one wsetting key from the company database, or null when there is
     * no row.
     */
    private static String wsetting(String klic) throws Exception {
        try (Connection con = server.connection();
             PreparedStatement ps = con.prepareStatement("select hodnota from wsetting where klic = ?")) {
            ps.setString(1, klic);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void attachmentsOfRecordsAndTemporaryObjects() throws Exception {
        // The name is sent percent-encoded UTF-8, and the XML reply's result element carries the
        // id of the new priloha.
        HttpResponse<byte[]> upload = server.sendBytes("POST", "adresar/1/prilohy?fileName=pozn%C3%A1mka.txt",
                "obsah".getBytes(StandardCharsets.UTF_8), "application/octet-stream");
        String id = group(new String(upload.body(), StandardCharsets.UTF_8), "<result>(\\d+)</result>");
        String list = ok(send("GET", "adresar/1/prilohy.xml"));
        // The listed content type is text/plain although the upload was sent as
        // application/octet-stream.
        assertTrue(list.contains("<nazSoub>poznámka.txt</nazSoub>") && list.contains("<contentType>text/plain</contentType>"), list);
        assertEquals("obsah", ok(send("GET", "priloha/" + id + "/priloha")));
        // The data field holds code: followed by the storage key, which maps to a persistent
        // ObjectStore path under priloha and the company.
        String key = group(ok(send("GET", "priloha/" + id + ".xml")), "<data>code:([^<]+)</data>");
        ObjectStore store = FlexiContainer.getMainComponent(ObjectStore.class);
        assertTrue(store.existsPersistent(store.createPersistentPath("priloha", "i14_firma", key)));
        assertEquals("", ok(send("GET", "priloha/" + id + "/link")));
        // Importing the data field is refused with a message but the PUT still answers 200, and
        // the stored content must stay unchanged.
        assertTrue(ok(server.send("PUT", "priloha.xml", "<talretro><priloha><id>" + id + "</id><data>b2JzYWg=</data></priloha></talretro>"))
                .contains("Vlastnost 'data' nelze importovat"));
        assertEquals("obsah", ok(send("GET", "priloha/" + id + "/priloha")));

        server.importXml("cenik", "<cenik><kod>ZBOZI</kod></cenik>");
        String img = group(new String(server.sendBytes("POST", "cenik/1/prilohy?fileName=foto.png", png(300, 200),
                "image/png").body(), StandardCharsets.UTF_8), "<result>(\\d+)</result>");
        // The 300×200 image is scaled to the requested width of 50.
        assertEquals(50, image(server.sendBytes("GET", "priloha/" + img + "/thumbnail?w=50", null, "text/plain")).getWidth());
        assertEquals(150, image(server.sendBytes("GET", "priloha/" + img + "/priloha-preview", null, "text/plain")).getWidth());
        // The main thumbnail fits the 60×60 box and keeps the aspect ratio: width 60, height
        // 60×200/300 = 40.
        assertEquals(40, image(server.sendBytes("GET", "priloha/main-thumbnail-for?relationName=cenik&relationId=1&w=60&h=60",
                null, "text/plain")).getHeight());
        // The text attachment has no preview, so 404.
        assertEquals(404, send("GET", "priloha/" + id + "/priloha-preview").statusCode());
        // The path is resolved before the delete so that the file's removal can be checked
        // afterwards.
        String imgPath = store.createPersistentPath("priloha", "i14_firma", group(ok(send("GET", "priloha/" + img + ".xml")),
                "<data>code:([^<]+)</data>"));
        assertTrue(store.existsPersistent(imgPath));
        // Deleting the cenik record removes both its priloha row and the stored file.
        ok(send("DELETE", "cenik/1"));
        assertEquals(404, send("GET", "priloha/" + img + ".xml").statusCode());
        assertFalse(store.existsPersistent(imgPath));

        // Without temporary=true, create-priloha refuses the upload with 400.
        assertEquals(400, server.sendBytes("POST", "priloha/create-priloha?fileName=t.txt", new byte[] {1}, "text/plain").statusCode());
        String temp = group(new String(server.sendBytes("POST", "priloha/create-priloha?fileName=t.txt&temporary=true",
                "docasny".getBytes(StandardCharsets.UTF_8), "text/plain").body(), StandardCharsets.UTF_8), "<result>(\\d+)</result>");
        String tempKey = group(ok(send("GET", "priloha/" + temp + ".xml")), "<data>code:([^<]+)</data>");
        // A temporary object is read back by its storage key, not by the priloha id.
        assertEquals("docasny", ok(send("GET", "custom-button/download-temp-object?storageKey=" + tempKey)));
        try (Connection con = server.connection()) {
            // Every row of wtempobject is moved one hour into the past, so the cleanup sees them
            // as expired.
            con.createStatement().executeUpdate("update wtempobject set expirace = now() - interval '1 hour'");
        }
        // The XML declaration is stripped before comparing; the result 1 relies on this being the
        // only temporary object.
        assertEquals("<result>1</result>", ok(send("POST", "custom-button/delete-expired-temp-objects")).replaceAll("<\\?.*\\?>", ""));
        // After the cleanup the same key finds nothing.
        assertEquals(404, send("GET", "custom-button/download-temp-object?storageKey=" + tempKey).statusCode());
    }

    @Test
    void customButtonUrlAndParameters() throws Exception {
        // The &amp; is XML escaping, so the stored URL has a plain & between its ${id} and
        // ${objectUrl} placeholders.
        server.importXml("custom-button", "<custom-button><kod>MAPA</kod><evidence>adresar</evidence>"
                + "<url>https://mapy.example/?ids=${id}&amp;o=${objectUrl}</url></custom-button>");
        // Two objectIds are joined as 1,2, and objectUrl becomes callerUrl/adresar/(1,2); the
        // reply escapes & back to &amp;.
        assertTrue(ok(send("GET", "custom-button/1/generate-url?objectIds=1&objectIds=2&callerUrl=http://h/c/f"))
                .contains("https://mapy.example/?ids=1,2&amp;o=http://h/c/f/adresar/(1,2)"));
        // Without callerUrl, objectUrl is built from the server base and company, and a single id
        // has no parentheses; the trailing < marks the end of the value.
        assertTrue(ok(send("GET", "custom-button/1/generate-url?objectIds=1")).contains("o=" + server.base + "/c/i14_firma/adresar/1<"));
        // Without objectIds the URL cannot be filled, which gives 400.
        assertEquals(400, send("GET", "custom-button/1/generate-url").statusCode());

        server.importXml("param", "<param><paramK>EET_URL</paramK><hodnota>http://127.0.0.1:1</hodnota></param>");
        // EET_URL was just set and is reported as string; IMPORT_ISDOC_AS_FAV was never set and is
        // reported as logic false.
        String values = ok(send("GET", "param/fill-values?paramK=EET_URL&paramK=IMPORT_ISDOC_AS_FAV"));
        assertTrue(values.contains("<paramK>EET_URL</paramK><type>string</type><value>http://127.0.0.1:1</value>")
                && values.contains("<type>logic</type><value>false</value>"), values);
        assertEquals(400, send("GET", "param/fill-values?paramK=NEZNAMY").statusCode());
    }

    @Test
    void userQueriesWithParametersChangesAndMail() throws Exception {
        // FIRMY takes IDS as an adresar object parameter with mohutnostN true plus a required
        // string BEZ; ADR-ZMENY is shown for adresar with an actId parameter; KODY mixes an
        // integer KOD and a string KODX.
        server.importXml("uzivatelsky-dotaz", "<uzivatelsky-dotaz><kod>FIRMY</kod><masterBeanKey>adresar</masterBeanKey>"
                + "<filtr>id in (:IDS) and kod != :BEZ</filtr><params><p><kod>IDS</kod><typParamK>datazTypParam.object</typParamK>"
                + "<beanKey>adresar</beanKey><mohutnostN>true</mohutnostN></p><p><kod>BEZ</kod>"
                + "<typParamK>datazTypParam.string</typParamK><povinny>true</povinny></p></params></uzivatelsky-dotaz>"
                + "<uzivatelsky-dotaz><kod>ADR-ZMENY</kod><uuid>u-ZMENY</uuid><showBeanKeys>adresar</showBeanKeys>"
                + "<masterBeanKey>adresar</masterBeanKey><filtr>id = :ID</filtr><params><p><kod>ID</kod>"
                + "<typParamK>datazTypParam.actId</typParamK></p></params></uzivatelsky-dotaz>"
                + "<uzivatelsky-dotaz><kod>KODY</kod><masterBeanKey>adresar</masterBeanKey><filtr>kod = :KODX or id = :KOD</filtr>"
                + "<params><p><kod>KOD</kod><typParamK>datazTypParam.integer</typParamK></p><p><kod>KODX</kod>"
                + "<typParamK>datazTypParam.string</typParamK></p></params></uzivatelsky-dotaz>");
        // IDS is given twice, once by id and once as code:BETA, giving ids 1 and 2; BEZ=ALFA then
        // drops ALFA, so only BETA remains.
        String csv = ok(send("GET", "uzivatelsky-dotaz/zavolat-dotaz.csv?dotazId=code:FIRMY&IDS=1&IDS=code:BETA&BEZ=ALFA"));
        assertTrue(csv.startsWith("id,") && csv.contains(",kod,nazev") && csv.contains("BETA") && !csv.contains("ALFA"), csv);
        assertTrue(ok(send("GET", "uzivatelsky-dotaz/zavolat-dotaz.json?dotazId=code:FIRMY&IDS=1&BEZ=x")).contains("\"kod\":\"ALFA\""));
        // BEZ is marked povinny, so leaving it out gives 400 instead of running the query.
        assertEquals(400, send("GET", "uzivatelsky-dotaz/zavolat-dotaz.xml?dotazId=code:FIRMY&IDS=1").statusCode());
        // Only KODX is given; the reply holds BETA and not ALFA.
        String kody = ok(send("GET", "uzivatelsky-dotaz/zavolat-dotaz.json?dotazId=code:KODY&KODX=BETA"));
        assertTrue(kody.contains("\"kod\":\"BETA\"") && !kody.contains("ALFA"), kody);
        // Without dotazId there is no query to run, which gives 400.
        assertEquals(400, send("GET", "uzivatelsky-dotaz/zavolat-dotaz.xml").statusCode());
        // The reply for record 2 holds BETA and not ALFA, which is what ADR-ZMENY's id = :ID
        // filter gives with the current record's id.
        String zmeny = ok(send("GET", "adresar/2/zmeny.xml"));
        assertTrue(zmeny.contains("<kod>BETA</kod>") && !zmeny.contains("ALFA"), zmeny);
        // Sending a query result by mail answers 402 here, not 200.
        assertEquals(402, send("POST", "uzivatelsky-dotaz/send-api-call-result-by-mail.csv?dotazId=code:FIRMY&mailTo=a@example.test")
                .statusCode());
    }

    @Test
    void settingsLogoSmtpAndCompanySettings() throws Exception {
        // With no nazFirmy stored, the settings report the company database name.
        assertTrue(ok(send("GET", "nastaveni/aktualni-nastaveni.json")).contains("\"nazFirmy\":\"i14_firma\""));
        // A .txt file is refused as a logo with 400.
        assertEquals(400, server.sendBytes("POST", "nastaveni/1/create-logo?fileName=logo.txt", new byte[] {1, 2}, "text/plain")
                .statusCode());
        String logo = group(new String(server.sendBytes("POST", "nastaveni/1/create-podraz?fileName=razitko.png", png(40, 40),
                "image/png").body(), StandardCharsets.UTF_8), "<result>(\\d+)</result>");
        // The stamp upload is stored as an ordinary priloha with the type podRaz.
        assertTrue(ok(send("GET", "priloha/" + logo + ".xml")).contains("<typK>typPrilohy.podRaz</typK>"));
        ok(send("POST", "nastaveni/1/delete-podraz"));
        assertEquals(404, send("GET", "priloha/" + logo + ".xml").statusCode());

        // The smtp.* startup keys do not count as company SMTP settings, so nothing is reported
        // yet.
        assertEquals(404, send("GET", "nastaveni/smtp-conf").statusCode());
        ok(send("POST", "nastaveni/set-smtp-conf?host=127.0.0.1&port=" + smtp.getSmtp().getPort() + "&defaultFrom=f@example.test"));
        // This second call sets only the credentials, and the host from the first call must
        // survive, as checked below.
        ok(send("POST", "nastaveni/set-smtp-conf?username=u&password=p"));
        assertEquals(400, send("POST", "nastaveni/set-smtp-conf?port=x").statusCode());
        assertEquals(400, send("POST", "nastaveni/set-smtp-conf?encryptionMode=FOO").statusCode());
        // testMail sends one message through the stored settings, which GreenMail must then hold.
        String conf = ok(send("GET", "nastaveni/smtp-conf?testMail=test@example.test"));
        assertTrue(conf.contains("<host>127.0.0.1</host>") && conf.contains("<username>u</username>"), conf);
        assertEquals(1, smtp.getReceivedMessagesForDomain("test@example.test").length);
        ok(send("POST", "nastaveni/delete-smtp-conf"));
        assertEquals(404, send("GET", "nastaveni/smtp-conf").statusCode());

        // osszVs is kept in wsetting under the key mzdy.osszVs, not in a nastaveni column.
        ok(server.send("PUT", "nastaveni.xml", "<talretro><nastaveni><id>1</id><osszVs>1234567890</osszVs></nastaveni></talretro>"));
        assertEquals("1234567890", wsetting("mzdy.osszVs"));
        // A dry run echoes the new value, but both the HTTP read and the wsetting row must keep
        // the old one.
        String dryRun = ok(server.send("PUT", "nastaveni.xml?dry-run=true", "<talretro><nastaveni><id>1</id><osszVs>999</osszVs></nastaveni></talretro>"));
        assertTrue(dryRun.contains("<dryRun>true</dryRun>") && dryRun.contains("<osszVs>999</osszVs>"), dryRun);
        assertTrue(ok(send("GET", "nastaveni/1.xml")).contains("<osszVs>1234567890</osszVs>"));
        assertEquals("1234567890", wsetting("mzdy.osszVs"));
    }

    @Test
    void usersContactsAndAdmin() throws Exception {
        // The admin creates novak in the company; the following calls take away access, mark the
        // user deleted and add novak back.
        ok(send("POST", "/admin/create-or-update-company-user?dbNazev=i14_firma&username=novak&givenName=Jan"));
        assertTrue(ok(send("GET", "/admin/find-users-in-database?dbNazev=i14_firma")).contains("<username>novak</username>"));
        ok(send("POST", "uzivatele/remove-user-access-from-current-company?username=novak"));
        ok(send("POST", "/admin/create-or-update-company-user?dbNazev=i14_firma&username=novak&deletedFlag=true"));
        assertTrue(ok(send("GET", "uzivatele/from-other-companies")).contains("<username>novak</username>"));
        ok(send("POST", "uzivatele/add-user-to-current-company?username=novak"));
        // (?s) lets . cross line breaks; the re-added novak must show deleted false.
        assertTrue(ok(send("GET", "uzivatele.xml")).matches("(?s).*<deleted>false</deleted>.*<kod>novak</kod>.*"));
        assertEquals(404, send("POST", "uzivatele/add-user-to-current-company?username=nikdo").statusCode());
        // novak is moved into a new group JINA straight in the central database, after which
        // adding novak again is refused with 400.
        try (Connection con = DriverManager.getConnection(TestServer.jdbcPrefix() + "i14_firma_central", System.getenv("PGUSER"),
                System.getenv("PGPASSWORD"))) {
            con.createStatement().execute("insert into cs_skupina (kod) values ('JINA');"
                    + "update cs_uzivatel set skupina = 'JINA' where username = 'novak'");
        }
        assertEquals(400, send("POST", "uzivatele/add-user-to-current-company?username=novak").statusCode());

        FlexiContainer.getMainComponent(CentralServerDatabase.class).setPassword("novak", "heslo1");
        // novak is not an admin, so an admin endpoint answers 403 even with a correct password.
        assertEquals(403, server.sendAuth(TestServer.basic("novak", "heslo1"), "GET", "/admin/typ-org-infos", null).statusCode());
        assertTrue(ok(send("GET", "/admin/typ-org-infos.json")).contains("\"nazev\":\"Právnická osoba\",\"kodStat\":\"CZ\""));
        // A user name with a space gets a rejection message, not an error status.
        assertTrue(ok(send("GET", "/admin/can-use-username?userName=a%20b")).contains("smí obsahovat"));
        ok(send("POST", "/admin/regenerate-company-uuid?dbNazev=i14_firma"));
        // The regenerated uuid must have the 36-character form of hex digits and dashes.
        assertTrue(ok(send("GET", "nastaveni/1.xml")).matches("(?s).*<uuidFirmy>[0-9a-f-]{36}</uuidFirmy>.*"));
        ok(send("POST", "/admin/initialize-testing?dbNazev=i14_firma&disableEet=0"));
        assertTrue(ok(send("GET", "nastaveni/1.xml")).contains("<autoSendMailModK>autoSendMailMod.neodesilat</autoSendMailModK>"));
        ok(send("POST", "/admin/send-reset-token-email?email=jan@example.test&username=novak&token=T42&validTo=2026-12-31"));
        // The reset mail must carry the token given in the request.
        assertTrue(new String(smtp.getReceivedMessagesForDomain("jan@example.test")[0].getRawInputStream().readAllBytes(),
                StandardCharsets.UTF_8).contains("T42"));

        // Both contacts belong to ALFA; eva is blocked with the text odesla, which is quoted back
        // in the refusal.
        server.importXml("adr-kontakt", "<adr-kontakt><firma>code:ALFA</firma><username>jan</username><password>tajne</password>"
                + "</adr-kontakt><adr-kontakt><firma>code:ALFA</firma><username>eva</username><password>tajne</password>"
                + "<blocked>true</blocked><blockedText>odesla</blockedText></adr-kontakt>");
        assertTrue(ok(send("GET", "adr-kontakt/autentikuj-kontakt?zadaneJmeno=jan&zadaneHeslo=tajne")).contains("<autentikovan>true"));
        // With a record id, the wrong password gives autentikovan false.
        assertTrue(ok(send("GET", "adr-kontakt/1/autentikuj-kontakt?zadaneJmeno=jan&zadaneHeslo=x")).contains("<autentikovan>false"));
        assertTrue(ok(send("GET", "adr-kontakt/autentikuj-kontakt?zadaneJmeno=eva&zadaneHeslo=tajne")).contains("blokovaný z důvodu: odesla"));
    }

    @Test
    void addressBookAndAutomations() throws Exception {
        // A local registry that knows only ALFA's IČ, closed at the end of the block.
        try (RegistrFirem registr = new RegistrFirem(Map.of("11111111", "Alfa Nova s.r.o."), 0)) {
            server.importXml("param", "<param><paramK>ADRESAR_REGISTR_URL</paramK><hodnota>" + registr.getUrl() + "</hodnota></param>");
            // BETA's IČ is unknown to the registry, so one record fails with that message while
            // ALFA is renamed from the registry.
            String stats = ok(send("POST", "adresar/aktualizovat-vse"));
            assertTrue(stats.contains("<message>Rejstřík firem nezná IČ 22222222.</message>") && stats.contains("<failed>1</failed>"), stats);
            assertTrue(ok(send("GET", "adresar/1.xml")).contains("<nazev>Alfa Nova s.r.o.</nazev>"));
        }
        assertTrue(ok(send("GET", "adresar/1/souhrn-info")).contains("<fakturyVydane.pocet>0</fakturyVydane.pocet>"));
        assertTrue(ok(send("GET", "adresar/1/compose-url-for-roger")).contains("?ic=11111111&amp;"));
        // The record is matched by IČ 22222222, which updates BETA; its code is returned once the
        // XML declaration is stripped.
        assertEquals("<results><result>BETA</result></results>", ok(server.send("POST", "adresar/update-companies",
                "<talretro><adresar><ic>22222222</ic><email>b@example.test</email></adresar></talretro>")).replaceAll("<\\?.*\\?>", ""));
        assertTrue(ok(send("GET", "adresar/2.xml")).contains("<email>b@example.test</email>"));

        String imported = server.importXml("automatizace", "<automatizace><kod>NOC</kod><active>true</active></automatizace>");
        // Without the parameter, serverUrl defaults to the server base plus /c/i14_firma.
        assertTrue(imported.contains("<serverUrl>" + server.base + "/c/i14_firma</serverUrl>"), imported);
        // The import by code:NOC updates the existing automation, and the serverUrl query
        // parameter overrides the default.
        assertTrue(ok(server.send("PUT", "automatizace.xml?serverUrl=https://erp.example/c/f",
                "<talretro><automatizace><id>code:NOC</id></automatizace></talretro>")).contains("<serverUrl>https://erp.example/c/f<"));
        assertEquals("[]", ok(send("GET", "automatizace/1/run-history")));
        // Deleting an automation that was active still answers 200, with a message saying so;
        // afterwards its history is 404.
        assertTrue(ok(send("DELETE", "automatizace/1.json")).contains("byla aktivní"));
        assertEquals(404, send("GET", "automatizace/1/run-history").statusCode());
    }
}
