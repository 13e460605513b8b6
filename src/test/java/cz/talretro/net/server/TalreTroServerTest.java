package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cz.talretro.dao.WSHibernateUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start of the program ({@link TalreTroServer#start()}) on the local PostgreSQL of
 * bin/local-postgres.sh (skipped without its PG* variables): a new central database and a
 * configured company whose database does not exist yet, then the REST API over HTTP.
 */
class TalreTroServerTest {

    private static final String CENTRAL = "s2_central";
    private static final String COMPANY = "s2_firma";

    private static TalreTroServer server;
    private static String base;

    private final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        assumeTrue(System.getenv("PGHOST") != null, "no database settings: eval \"$(bin/local-postgres.sh)\"");
        String prefix = String.format("jdbc:postgresql://%s:%s/", System.getenv("PGHOST"), System.getenv("PGPORT"));
        try (Connection con = DriverManager.getConnection(prefix + System.getenv("PGDATABASE"),
                System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
             Statement st = con.createStatement()) {
            st.execute("drop database if exists " + COMPANY + " with (force)");
            st.execute("drop database if exists " + CENTRAL + " with (force)");
            st.execute("create database " + CENTRAL);
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty("http.port", String.valueOf(port));
        config.setProperty("db.central", CENTRAL);
        config.setProperty("companies", COMPANY);
        config.setProperty("admin.username", "s2_admin");
        config.setProperty("admin.password", "s2_heslo");
        config.setProperty("objectStore.localDirectory", System.getProperty("java.io.tmpdir") + "/s2-objects");
        server = new TalreTroServer(config);
        server.start();
        base = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.stop();
        }
        WSHibernateUtil.setCurrentDatabase(null);
    }

    @Test
    void createdCompanyServesItsAddressBook() throws Exception {
        HttpResponse<String> companies = send("GET", "/c.json", "s2_heslo", null);
        assertEquals(200, companies.statusCode());
        assertTrue(companies.body().contains("\"dbNazev\":\"" + COMPANY + "\""), companies.body());

        String xml = "<talretro><adresar><kod>S2A</kod><nazev>Alfa s.r.o.</nazev></adresar></talretro>";
        HttpResponse<String> put = send("PUT", "/c/" + COMPANY + "/adresar.xml", "s2_heslo", xml);
        assertEquals(200, put.statusCode(), put.body());
        assertTrue(put.body().contains("<created>1</created>"), put.body());

        HttpResponse<String> list = send("GET", "/c/" + COMPANY + "/adresar.json", "s2_heslo", null);
        assertEquals(200, list.statusCode());
        assertTrue(list.body().contains("\"kod\":\"S2A\",\"nazev\":\"Alfa s.r.o.\""), list.body());

        assertEquals(401, send("GET", "/c/" + COMPANY + "/adresar.json", "wrong", null).statusCode());
    }

    @Test
    void ecSalesListIsServedAsXmlFile() throws Exception {
        HttpResponse<String> xml = send("GET", "/v2/c/" + COMPANY + "/souhrnne-hlaseni.xml?rok=2026&ctvrtleti=1", "s2_heslo", null);
        assertEquals(200, xml.statusCode(), xml.body());
        assertTrue(xml.body().contains("<souhrnneHlaseni ctvrtleti=\"1\" rok=\"2026\""), xml.body());
        assertTrue(xml.headers().firstValue("Content-Disposition").orElse("")
                .endsWith("filename*=UTF-8''Souhrnn%C3%A9_hl%C3%A1%C5%A1en%C3%AD-2026-Q1.xml"), xml.headers().toString());
        assertEquals(400, send("GET", "/c/" + COMPANY + "/souhrnne-hlaseni.xml", "s2_heslo", null).statusCode());
    }

    private HttpResponse<String> send(String method, String path, String password, String body) throws Exception {
        String auth = Base64.getEncoder().encodeToString(("s2_admin:" + password).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .header("Authorization", "Basic " + auth)
                .header("Content-Type", "application/xml")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }
}
