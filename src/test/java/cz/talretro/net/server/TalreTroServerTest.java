/*
 * Starts one server for the whole class through TestServer with the company s2_firma, then drives
 * it over HTTP as that company's admin. The flow covers the company list, an import and read-back
 * of adresar, a wrong password, the admin jobs on the company, and the souhrnne-hlaseni XML
 * download. All tests share the one server and its databases, so records made by one test stay
 * visible to the others, and most checks therefore use contains rather than exact bodies.
 */
package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start of the program ({@link TalreTroServer#start()}) on the local PostgreSQL of
 * bin/local-postgres.sh (skipped without its PG* variables): a new central database and a
 * configured company whose database does not exist yet, then the REST API over HTTP.
 */
class TalreTroServerTest {

    /**
     * Shared by every test; it stays null when the assumption in TestServer.start skips the class,
     * which is why stop checks it.
     */
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // A null extra leaves only the keys that TestServer sets itself: port, central database,
        // company, admin and object store.
        server = TestServer.start("s2_firma", null);
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            // Besides stopping the server, this clears the current database held by
            // WSHibernateUtil.
            server.stop();
        }
    }

    @Test
    void createdCompanyServesItsAddressBook() throws Exception {
        // The company database was dropped before start, so the list naming s2_firma shows that
        // the startup set it up again.
        HttpResponse<String> companies = server.send("GET", "/c.json", null);
        assertEquals(200, companies.statusCode());
        assertTrue(companies.body().contains("\"dbNazev\":\"s2_firma\""), companies.body());

        // The reply counts the created records, here exactly one.
        String put = server.importXml("adresar", "<adresar><kod>S2A</kod><nazev>Alfa s.r.o.</nazev></adresar>");
        assertTrue(put.contains("<created>1</created>"), put);

        // A relative path, so it resolves to /c/s2_firma/adresar.json.
        HttpResponse<String> list = server.send("GET", "adresar.json", null);
        assertEquals(200, list.statusCode());
        assertTrue(list.body().contains("\"kod\":\"S2A\",\"nazev\":\"Alfa s.r.o.\""), list.body());

        // The admin's own name with a wrong password must get 401, not an empty list.
        assertEquals(401, server.sendAuth(TestServer.basic(server.admin, "wrong"), "GET", "adresar.json", null).statusCode());
    }

    @Test
    void adminJobsOfTheCreatedCompany() throws Exception {
        assertEquals(200, server.send("POST", "/admin/initialize-demo-data?dbNazev=s2_firma", null).statusCode());
        assertTrue(server.send("GET", "adresar.xml", null).body().contains("<nazev>Ukázková banka a.s.</nazev>"));
        server.importXml("nastaveni", "<nastaveni><id>1</id><nazFirmy>Firma S2</nazFirmy></nastaveni>");
        // The company name is taken from the nazFirmy just imported, and the /c listing then shows
        // it.
        assertEquals(200, server.send("POST", "/admin/set-company-name-from-settings?dbNazev=s2_firma", null).statusCode());
        assertTrue(server.send("GET", "/c", null).body().contains("<nazev>Firma S2</nazev>"));
        server.importXml("automatizace", "<automatizace><kod>NOC</kod><active>true</active></automatizace>");
        // The automation is imported active, so the later false comes from this job.
        assertEquals(200, server.send("POST", "/admin/deactivate-automations-after-restore?dbNazev=s2_firma", null).statusCode());
        assertTrue(server.send("GET", "automatizace.xml", null).body().contains("<active>false</active>"));
    }

    @Test
    void ecSalesListIsServedAsXmlFile() throws Exception {
        // The year and quarter come only from the query; the reply carries them as attributes of
        // the root element.
        HttpResponse<String> xml = server.send("GET", "/v2/c/s2_firma/souhrnne-hlaseni.xml?rok=2026&ctvrtleti=1", null);
        assertEquals(200, xml.statusCode(), xml.body());
        assertTrue(xml.body().contains("<souhrnneHlaseni ctvrtleti=\"1\" rok=\"2026\""), xml.body());
        // The filename* form holds the UTF-8 name percent-encoded and ends in year and quarter.
        assertTrue(xml.headers().firstValue("Content-Disposition").orElse("")
                .endsWith("filename*=UTF-8''Souhrnn%C3%A9_hl%C3%A1%C5%A1en%C3%AD-2026-Q1.xml"), xml.headers().toString());
        // Without rok and ctvrtleti the report cannot be built, which gives 400.
        assertEquals(400, server.send("GET", "souhrnne-hlaseni.xml", null).statusCode());
    }
}
