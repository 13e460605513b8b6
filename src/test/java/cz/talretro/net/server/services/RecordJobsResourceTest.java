/*
 * Tests the server's record, company, workflow, change-log and API-token jobs by sending HTTP
 * requests to one shared test server and checking status codes and substrings of the responses,
 * reading the database over JDBC where a response alone cannot prove the effect. The server is
 * started once with a short changes watch period and the record A1 imported, and every test runs
 * against that same database, so imports made by one test stay visible to the others. The helpers
 * get, find, sql and watching each assert or read one value. The hook test also runs a local HTTP
 * receiver that collects deliveries in a queue.
 */
package cz.talretro.net.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import cz.talretro.net.server.TestServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of group A ({@link RecordJobsResource}) over HTTP on the program started as README
 * says (skipped without the PG* variables of bin/local-postgres.sh): descriptors of an evidence,
 * company jobs, workflows, change log with web hooks, API tokens.
 */
class RecordJobsResourceTest {

    /**
     * Shared by all tests; it stays null if TestServer.start throws, which is why stop checks it.
     */
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        Properties config = new Properties();
        // The hook test waits at most 10 seconds for each delivery and sleeps 500 ms before
        // reading hook state, so this period must stay well below those waits.
        config.setProperty("changes.watchPeriodMillis", "200");
        server = TestServer.start("i13_jobs", config);
        // Imported before any test runs; tests address it as adresar/1, and invoice FV1 refers to
        // it by code A1.
        server.importXml("adresar", "<adresar><kod>A1</kod><nazev>Alfa</nazev></adresar>");
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Any status other than 200 fails the test, with the path and the body in the message; the
     * response is returned for content checks.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        HttpResponse<String> response = server.send("GET", path, null);
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return response;
    }

    /**
     * Returns the first capture group of the first match; a missing match fails the assertion,
     * naming both the pattern and the text.
     */
    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + " in " + text);
        return m.group(1);
    }

    @Test
    void descriptorsOfAnEvidenceAndOfARecord() throws Exception {
        // These checks match substrings of the serialized XML, so they depend on the element order
        // and on the absence of whitespace between elements.
        assertTrue(get("adresar/properties").body().contains("<propertyName>nazev</propertyName><isHighlight>false</isHighlight><name>nazev</name>"));
        assertTrue(get("adresar/1/relations").body().contains("<kontakty>adr-kontakt</kontakty>"));
        assertTrue(get("adresar/reports").body().contains("<autoPrintName>adresar-detail</autoPrintName>"));
        assertTrue(get("adresar/actions").body().contains("<id>edit</id>"));
        // The count comes back as a JSON string; the regex accepts any positive integer without a
        // leading zero, for example {"result":"1"}.
        assertTrue(get("adresar/row-count.json").body().matches("\\{\"result\":\"[1-9]\\d*\"}"));
        assertTrue(get("adresar/empty-item").body().contains("<id>-1</id>"));
        assertTrue(get("adresar/1/copy-item").body().contains("<nazev>Alfa</nazev>"));
        assertTrue(get("adresar/1/permissions").body().contains("<allowedFeatures>Sumace</allowedFeatures>"));
        server.importXml("custom-button", "<custom-button><kod>B1</kod><evidence>adresar</evidence>"
                + "<url>http://127.0.0.1/x?id=${object.id}</url></custom-button>");
        // The toolbar must echo the button URL with ${object.id} left unsubstituted.
        assertTrue(get("adresar/toolbars").body().contains("<ownUrl>http://127.0.0.1/x?id=${object.id}</ownUrl>"));
        server.importXml("faktura-vydana", "<faktura-vydana><kod>FV1</kod><firma>code:A1</firma><sumCelkem>100</sumCelkem></faktura-vydana>");
        server.importXml("faktura-prijata", "<faktura-prijata><kod>FP1</kod><sumCelkem>70</sumCelkem></faktura-prijata>");
        // Only FV1 is an issued invoice, so the count is 1 and the sum 100.0; FP1's 70 must not be
        // counted here.
        assertTrue(get("faktura-vydana/sumace").body().contains("<count>1</count><sums><sumCelkem>100.0<"));
        // Grouping by firma yields a single group, code:A1, and it must close the result.
        assertTrue(get("faktura-vydana/grouped-sumace?fields=sumCelkem&groupBy=firma").body()
                .endsWith("<sumCelkem>100.0</sumCelkem></sums><group><firma>code:A1</firma></group></sumace></result>"));
        assertEquals(404, server.send("GET", "adresar/sumace", null).statusCode());
        // an action without own URL goes to the BL, which ignores an action it has no task for; a segment of nothing is 404
        assertEquals(200, server.send("POST", "adresar/1/edit", null).statusCode());
        assertEquals(404, server.send("POST", "adresar/1/nothing", null).statusCode());
    }

    @Test
    void companyJobs() throws Exception {
        assertTrue(get("metadata.json?permissions=true").body().contains("\"evidencePath\":\"adresar\""));
        assertTrue(get("configurable-reports").body().contains("<name>adresar-seznam</name>"));
        // The stored body comes back as a JSON string inside result, hence the escaped quotes on
        // the next line.
        assertEquals(200, server.send("POST", "save-configuration-for-report?reportId=adresar-detail", "{\"a\":1}").statusCode());
        assertEquals("{\"result\":\"{\\\"a\\\":1}\"}", get("configuration-for-report.json?reportId=adresar-detail").body());
        assertEquals(404, server.send("GET", "localization-for-report?reportId=nic-detail", null).statusCode());
        assertTrue(get("config?configType=KCOLLECT").body().contains("typyPohybu"));
        // KCOLLECT is an accepted configType; an unknown one gives 400.
        assertEquals(400, server.send("GET", "config?configType=X", null).statusCode());
        // unlicensed: no dashboards are loaded
        assertEquals("", get("dashboards").body());
        // P1 is bound to the admin user and P2 to no user, so the query by the admin's code must
        // return only P1.
        server.importXml("dashboard-panel", "<dashboard-panel><kod>P1</kod><uzivatel>code:" + server.admin
                + "</uzivatel></dashboard-panel><dashboard-panel><kod>P2</kod></dashboard-panel>");
        String panels = get("dashboard-panel/find-dashboard-panels?userIdentifier=code:" + server.admin).body();
        assertTrue(panels.contains("<kod>P1</kod>") && !panels.contains("P2"), panels);
        // A missing userIdentifier gives 400, and an unknown user gives 404.
        assertEquals(400, server.send("GET", "dashboard-panel/find-dashboard-panels", null).statusCode());
        assertEquals(404, server.send("GET", "dashboard-panel/find-dashboard-panels?userIdentifier=code:NIKDO", null).statusCode());
    }

    @Test
    void workflowOfARecordAndItsTask() throws Exception {
        // A minimal process: start, a user task, a catch event waiting for the message potvrzeno,
        // then the end. Its targetNamespace matches the evidence whose workflow list must show it.
        String bpmn = "<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL' targetNamespace='adresar'>"
                + "<process id='schvaleni' name='Schvaleni' isExecutable='true'><startEvent id='s'/>"
                + "<sequenceFlow id='f1' sourceRef='s' targetRef='ukol'/><userTask id='ukol' name='Schvalit'/>"
                + "<sequenceFlow id='f2' sourceRef='ukol' targetRef='cekat'/><intermediateCatchEvent id='cekat'>"
                + "<messageEventDefinition messageRef='m'/></intermediateCatchEvent>"
                + "<sequenceFlow id='f3' sourceRef='cekat' targetRef='e'/><endEvent id='e'/></process>"
                + "<message id='m' name='potvrzeno'/></definitions>";
        // Only "<" is escaped, which is enough for the BPMN to travel as the text content of the
        // bpmn element.
        String deployed = server.importXml("act-definice", "<act-definice><bpmn>" + bpmn.replace("<", "&lt;") + "</bpmn></act-definice>");
        // The deployed id has the form key:version:number, for example schvaleni:1:42.
        String processId = find("<kod>(schvaleni:1:\\d+)</kod>", deployed);
        assertEquals(400, server.send("PUT", "act-definice.xml", "<talretro><act-definice><bpmn>x</bpmn></act-definice></talretro>").statusCode());
        assertTrue(get("adresar/1/workflows").body().contains("<id>" + processId + "</id>"));

        // A missing processId gives 400 and an unknown one gives 404; the valid start also passes
        // castka as an extra parameter.
        assertEquals(400, server.send("POST", "adresar/1/start-workflow", null).statusCode());
        assertEquals(404, server.send("POST", "adresar/1/start-workflow?processId=nic:1:1", null).statusCode());
        assertEquals(200, server.send("POST", "adresar/1/start-workflow?processId=" + processId + "&castka=5", null).statusCode());
        // Starting the process created an adr-udalost record for the user task; the first id in
        // the listing is taken as that record.
        String udalost = "adr-udalost/" + find("<id>(\\d+)</id>", get("adr-udalost").body());
        assertEquals(200, server.send("POST", udalost + "/workflow-claim-task", null).statusCode());
        // A claim assigns the task to the calling admin, and this is verified in the engine's task
        // table.
        assertEquals(server.admin, sql("select assignee_ from act_ru_task"));
        assertEquals(200, server.send("POST", udalost + "/workflow-unclaim-task", null).statusCode());
        assertEquals(200, server.send("POST", udalost + "/workflow-assign-task?username=" + server.admin, null).statusCode());
        assertEquals(200, server.send("POST", udalost + "/workflow-add-comment-to-task?message=ok", null).statusCode());
        // Before the task completes, no execution waits for the message, so the body starts with
        // "Zadny proces".
        assertTrue(server.send("POST", "adresar/1/workflow-message?messageId=potvrzeno", null).body().startsWith("Zadny proces"));
        // Completing the task moves the process to the catch event. The signal with an unknown
        // name still answers 200, and the message then ends the process, leaving no executions.
        assertEquals(200, server.send("POST", udalost + "/workflow-complete-task?schvaleno=true", null).statusCode());
        assertEquals(200, server.send("POST", "adresar/1/workflow-signal?signalId=nic", null).statusCode());
        assertEquals(200, server.send("POST", "adresar/1/workflow-message?messageId=potvrzeno", null).statusCode());
        assertEquals("0", sql("select count(*) from act_ru_execution"));
        // The completion variable is kept in history with the text value true.
        assertEquals("true", sql("select text_ from act_hi_varinst where name_ = 'schvaleno'"));
        // With no open task left on the record, a claim gives 404.
        assertEquals(404, server.send("POST", "adresar/1/workflow-claim-task", null).statusCode());
    }

    /**
     * Returns the first column of the first row; every query passed in must return at least one
     * row.
     */
    private static String sql(String query) throws Exception {
        try (Connection con = server.connection(); ResultSet rs = con.createStatement().executeQuery(query)) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void changesOfARecordReachTheRegisteredHooks() throws Exception {
        // Each entry is the request path, a space, then the UTF-8 body.
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back for url.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", ex -> {
            received.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // /fail answers 500 so that its hook collects a penalty; -1 means the response has no
            // body.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fail") ? 500 : 200, -1);
            ex.close();
        });
        receiver.start();
        String url = "http://127.0.0.1:" + receiver.getAddress().getPort();
        try {
            assertEquals(200, server.send("POST", "changes/enable-changelog", null).statusCode());
            // The pattern skips anything before <result>, such as an XML declaration.
            assertEquals("<result>true</result>", find("(<result>.*)", get("changes/is-changelog-enabled").body()));
            // an evidence of the rows without modul of a shared table gets its trigger too
            assertEquals("1", sql("select count(*) from pg_trigger where tgname = 'changelog_doklad-k-uhrade'"));
            // Hook 1 sends JSON with secKey k to /ok, and hook 2 uses the default format at /fail;
            // YAML is rejected. With hooks registered, the central flag must read true.
            assertEquals(200, server.send("POST", "hooks/register?dataFormat=JSON&secKey=k&url=" + url + "/ok", null).statusCode());
            assertEquals(200, server.send("POST", "hooks/register?url=" + url + "/fail", null).statusCode());
            assertEquals(400, server.send("POST", "hooks/register?dataFormat=YAML&url=" + url, null).statusCode());
            assertEquals("true", watching());

            server.importXml("cenik", "<cenik><kod>C1</kod><nazev>Zbozi</nazev></cenik>");
            // The first delivery is expected to be hook 1's JSON at /ok, and the second is the XML
            // one to /fail that carries the same version.
            JSONObject body = new JSONObject(find("^/ok (.*)", received.poll(10, TimeUnit.SECONDS)));
            assertEquals("k", body.getString("secKey"));
            JSONObject change = body.getJSONArray("changes").getJSONObject(0);
            assertEquals("cenik", change.getString("evidence"));
            assertEquals("create", change.getString("operation"));
            assertTrue(received.poll(10, TimeUnit.SECONDS).contains("<change version=\"" + change.getLong("version")));
            // Gives the server time to record the delivery results before the hook state is read.
            Thread.sleep(500);
            String hooks = get("hooks").body();
            assertTrue(hooks.contains("<lastVersion>" + change.getLong("version") + "</lastVersion>"), hooks);
            // Hook 2's failed delivery left it with penalty 30.
            assertTrue(get("hooks/2").body().contains("<penalty>30</penalty>"));

            // The filter takes the evidence in lowercase, and the output names it in uppercase;
            // other evidences must be absent.
            String changes = get("changes?onlyEvidenceTypes=cenik&sinceVersion=0").body();
            assertTrue(changes.contains("<evidenceType>CENIK</evidenceType>") && !changes.contains("ADRESAR"), changes);
            // An unknown evidence gives 400, while 3000000000, beyond int range, is still accepted
            // as sinceVersion.
            assertEquals(400, server.send("GET", "changes?onlyEvidenceTypes=nic", null).statusCode());
            assertEquals(200, server.send("GET", "changes?sinceVersion=3000000000", null).statusCode());
            // The global version equals the version of the single cenik create.
            assertEquals(String.valueOf(change.getLong("version")), find("<result>(\\d+)</result>", get("changes/current-global-version").body()));

            // After the URL change and the penalty reset, hook 2 redelivers, in XML, to /ok2.
            assertEquals(200, server.send("POST", "hooks/2/update-url?url=" + url + "/ok2", null).statusCode());
            assertEquals(200, server.send("POST", "hooks/2/reset-penalty", null).statusCode());
            assertTrue(received.poll(10, TimeUnit.SECONDS).startsWith("/ok2 <?xml"));
            assertEquals(200, server.send("POST", "hooks/1/deregister", null).statusCode());
            assertEquals(200, server.send("POST", "hooks/2/deregister", null).statusCode());
            assertEquals(404, server.send("GET", "hooks/2", null).statusCode());
            // Once no hooks remain, the central flag reads false again.
            assertEquals("false", watching());
            assertEquals(200, server.send("POST", "changes/disable-changelog", null).statusCode());
            server.importXml("cenik", "<cenik><kod>C2</kod><nazev>Zbozi</nazev></cenik>");
            // With the change log disabled, importing C2 must leave the global version unchanged.
            assertTrue(get("changes/current-global-version").body().contains(">" + change.getLong("version") + "<"));
        } finally {
            // Runs even when an assertion fails; 0 means the receiver stops without waiting for
            // exchanges.
            receiver.stop(0);
        }
    }

    /**
     * The flag is read as a string and mapped by its first letter, so "t" or "true" gives "true".
     */
    private static String watching() throws Exception {
        try (Connection con = central(); ResultSet rs = con.createStatement()
                .executeQuery("select watchingchanges from cs_firma where dbnazev = 'i13_jobs'")) {
            rs.next();
            return rs.getString(1).startsWith("t") ? "true" : "false";
        }
    }

    /**
     * The central database is named after the company database with the suffix _central; the
     * credentials come from the PG environment variables.
     */
    private static Connection central() throws Exception {
        return DriverManager.getConnection(TestServer.jdbcPrefix() + "i13_jobs_central", System.getenv("PGUSER"),
                System.getenv("PGPASSWORD"));
    }

    @Test
    void apiTokenOfAUserWithApiAccess() throws Exception {
        // Creates a READ_ONLY user with access to the company directly in the central database.
        try (Connection con = central()) {
            con.createStatement().execute("insert into cs_uzivatel (username, skupina, usertype) values ('i13_ro', 'default', 'READ_ONLY');"
                    + "insert into cs_pristup values ('i13_ro', 'i13_jobs')");
        }
        // Both the new user and the admin get apiAccess, which the tokens below require.
        server.importXml("uzivatele", "<uzivatele><kod>i13_ro</kod><apiAccess>true</apiAccess></uzivatele>"
                + "<uzivatele><id>code:" + server.admin + "</id><apiAccess>true</apiAccess></uzivatele>");
        // The tokens may use only GET adresar.json and PUT adresar.xml.
        String allowed = "<endpointy><e><httpMethod>GET</httpMethod><endpoint>/c/i13_jobs/adresar.json</endpoint></e>"
                + "<e><httpMethod>PUT</httpMethod><endpoint>/c/i13_jobs/adresar.xml</endpoint></e></endpointy>";
        // The plain token appears in the import response; the listing below must not show it.
        String admin = "Bearer " + find("<token>(flexi_at_[\\w-]+)</token>", server.importXml("api-token",
                "<api-token><uzivatel>code:" + server.admin + "</uzivatel>" + allowed + "</api-token>"));
        String ro = "Bearer " + find("<token>(flexi_at_[\\w-]+)</token>", server.importXml("api-token",
                "<api-token><uzivatel>code:i13_ro</uzivatel>" + allowed + "</api-token>"));
        // A token without a user is rejected with 400.
        assertEquals(400, server.send("PUT", "api-token.xml", "<talretro><api-token/></talretro>").statusCode());
        String list = get("api-token?relations=endpointy").body();
        assertTrue(list.contains("<token/>") && !list.contains("flexi_at_") && !list.contains("tokenHash"), list);

        assertEquals(200, server.sendAuth(admin, "GET", "adresar.json", null).statusCode());
        // GET adresar.xml is not among the allowed endpoints, so the request gives 403.
        assertEquals(403, server.sendAuth(admin, "GET", "adresar.xml", null).statusCode());
        String put = "<talretro><adresar><kod>T1</kod></adresar></talretro>";
        assertEquals(200, server.sendAuth(admin, "PUT", "adresar.xml", put).statusCode());
        assertEquals(200, server.sendAuth(ro, "GET", "adresar.json", null).statusCode());
        // The read-only user is refused the PUT even though its token lists that endpoint.
        assertEquals(403, server.sendAuth(ro, "PUT", "adresar.xml", put).statusCode());

        // The first id in the listing belongs to the admin's token, as the 401 after deactivating
        // it shows.
        String id = find("<id>(\\d+)</id>", list);
        server.importXml("api-token", "<api-token><id>" + id + "</id><active>false</active></api-token>");
        assertEquals(401, server.sendAuth(admin, "GET", "adresar.json", null).statusCode());
        server.importXml("uzivatele", "<uzivatele><id>code:i13_ro</id><apiAccess>false</apiAccess></uzivatele>");
        // Removing the user's apiAccess gives 403, not 401, so the token itself is still accepted.
        assertEquals(403, server.sendAuth(ro, "GET", "adresar.json", null).statusCode());
    }
}
