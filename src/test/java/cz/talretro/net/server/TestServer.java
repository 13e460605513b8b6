package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/**
 * The program started as README says ({@link TalreTroServer#start()}) for the HTTP tests of one
 * test class, on the local PostgreSQL of bin/local-postgres.sh (the test is skipped without its PG*
 * variables): a new central database {@code <name>_central}, the company {@code <name>} and its
 * admin {@code <name>_admin} with the password {@link #PASSWORD}.
 */
public final class TestServer {

    public static final String PASSWORD = "heslo";

    public final String company;
    public final String admin;
    public final String base;

    private final TalreTroServer server;
    private final HttpClient http = HttpClient.newHttpClient();

    private TestServer(String company, TalreTroServer server, String base) {
        this.company = company;
        this.admin = company + "_admin";
        this.server = server;
        this.base = base;
    }

    /**
     * @param name lower-case name of the company and prefix of the other names
     * @param extra configuration keys beside the databases, port, admin and object store, or null
     */
    public static TestServer start(String name, Properties extra) throws Exception {
        // Without PGHOST the test is reported as skipped, not failed, and no database is touched.
        assumeTrue(System.getenv("PGHOST") != null, "no database settings: eval \"$(bin/local-postgres.sh)\"");
        String central = name + "_central";
        // Connects to PGDATABASE, because PostgreSQL cannot drop the database a session is
        // connected to.
        try (Connection con = DriverManager.getConnection(jdbcPrefix() + System.getenv("PGDATABASE"),
                System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
             Statement st = con.createStatement()) {
            // The names go into SQL unquoted, so PostgreSQL folds them to lower case. That is why
            // name must be lower-case: otherwise the JDBC URLs built from it would name another
            // database. "with (force)" ends sessions still open on it. Only the central database
            // is created; the company database is left for the server to create.
            st.execute("drop database if exists " + name + " with (force)");
            st.execute("drop database if exists " + central + " with (force)");
            st.execute("create database " + central);
        }
        int port;
        // Port 0 lets the system choose a free port on the loopback address. The socket is closed
        // before the start so the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        Properties config = new Properties();
        // extra goes in first, so the keys set below always win over it.
        if (extra != null) {
            config.putAll(extra);
        }
        config.setProperty("http.port", String.valueOf(port));
        config.setProperty("db.central", central);
        config.setProperty("companies", name);
        config.setProperty("admin.username", name + "_admin");
        config.setProperty("admin.password", PASSWORD);
        // Each name gets its own object directory under the temp directory.
        config.setProperty("objectStore.localDirectory", System.getProperty("java.io.tmpdir") + "/" + name + "-objects");
        TalreTroServer server = new TalreTroServer(config);
        server.start();
        return new TestServer(name, server, "http://127.0.0.1:" + port);
    }

    public static String jdbcPrefix() {
        return String.format("jdbc:postgresql://%s:%s/", System.getenv("PGHOST"), System.getenv("PGPORT"));
    }

    /**
     * @return a JDBC connection to the company database
     */
    public Connection connection() throws Exception {
        return DriverManager.getConnection(jdbcPrefix() + company, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
    }

    public void stop() {
        server.stop();
        // Also clears the current database on the static WSHibernateUtil, so a later server in the
        // same JVM does not start with it.
        WSHibernateUtil.setCurrentDatabase(null);
    }

    /**
     * A request of the admin with an XML body.
     *
     * @param path an absolute path ("/c.json"), or one under the company ("adresar.xml" is
     *        "/c/{company}/adresar.xml")
     * @param body the body, null for none
     */
    public HttpResponse<String> send(String method, String path, String body) throws Exception {
        return sendAuth(basic(admin, PASSWORD), method, path, body);
    }

    /**
     * A request with an XML body and the given Authorization header (see {@link #basic}, or
     * "Bearer ...").
     */
    public HttpResponse<String> sendAuth(String authorization, String method, String path, String body) throws Exception {
        // Bodies are sent and read as UTF-8.
        return http.send(build(authorization, method, path, body == null ? null : body.getBytes(StandardCharsets.UTF_8),
                "application/xml"), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /**
     * A request of the admin with a body of the given content type.
     */
    public HttpResponse<byte[]> sendBytes(String method, String path, byte[] body, String contentType) throws Exception {
        return http.send(build(basic(admin, PASSWORD), method, path, body, contentType), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * @return the Authorization header of HTTP Basic
     */
    public static String basic(String user, String password) {
        // Basic credentials are "user:password" in UTF-8, then Base64.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private HttpRequest build(String authorization, String method, String path, byte[] body, String contentType) {
        // Content-Type is sent even when there is no body.
        return request(path).header("Authorization", authorization).header("Content-Type", contentType)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body))
                .build();
    }

    /**
     * @return a request builder of the path (see {@link #send}) without credentials
     */
    public HttpRequest.Builder request(String path) {
        // A path starting with "/" is used as is. Any other goes under the company: "adresar.xml"
        // for "s2_firma" becomes base + "/c/s2_firma/adresar.xml".
        return HttpRequest.newBuilder(URI.create(base + (path.startsWith("/") ? path : "/c/" + company + "/" + path)));
    }

    /**
     * Imports the records of {@code <talretro>xml</talretro>} by a PUT to the evidence and checks
     * that it succeeded.
     *
     * @return the import result
     */
    public String importXml(String evidence, String xml) throws Exception {
        // xml holds only the records; the root element is added here. A 200 does not mean every
        // property was taken, because the body may still report a refused one.
        HttpResponse<String> put = send("PUT", evidence + ".xml", "<talretro>" + xml + "</talretro>");
        assertEquals(200, put.statusCode(), put.body());
        return put.body();
    }
}
