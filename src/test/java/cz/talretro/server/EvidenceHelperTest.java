/*
 * Runs the generic EvidenceHelper for the role evidence against a real company database. setUp
 * registers the connection manager, central database and company manager in FlexiContainer. It
 * makes sure the company row, the admin user and that user's access exist, binds the company and
 * instance ids, and builds one UserContext that every test shares. Before each test a fresh
 * RequestArgs is opened and the role BL is taken from it; after each test all request contexts are
 * closed. Each test creates roles whose kod starts with the per-instance prefix p and filters on
 * that prefix, so rows left in the database by other tests or runs are not counted.
 */
package cz.talretro.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.DataType;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FileResult;
import cz.talretro.api.JavaScriptContentWrapper;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ListParameters.Order;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.UserContext;
import cz.talretro.api.XmlContentWrapper;
import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.RequestContextCleaner;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.w.Role;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The generic {@link EvidenceHelper} on the user roles (form 20029) of a company on the local
 * PostgreSQL of bin/local-postgres.sh (skipped without its PG* variables). The company, user and
 * request contexts are built as the REST resource builds them.
 */
class EvidenceHelperTest {

    /**
     * Created with manageAll and granted access to the test company in setUp; findUser and
     * checkAccess below rely on both rows.
     */
    private static final String USER = "t1_admin";

    private static UserContext userContext;

    /**
     * JUnit builds a new instance for each test method, so each test gets its own prefix: "T1"
     * plus nanoTime in base 36, upper-cased. Codes such as p + "A" then never meet rows from
     * earlier runs.
     */
    private final String p = "T1" + Long.toString(System.nanoTime(), 36).toUpperCase();
    private RequestArgs ra;
    private EvidenceHelper role;
    private WSValueObjectBL<Role> bl;

    @BeforeAll
    static void setUp() throws Exception {
        // A failed assumption in @BeforeAll skips the whole class instead of failing it when no
        // database is configured.
        assumeTrue(System.getenv("PGHOST") != null, "no database settings: eval \"$(bin/local-postgres.sh)\"");
        String db = System.getenv("PGDATABASE");
        String prefix = String.format("jdbc:postgresql://%s:%s/", System.getenv("PGHOST"), System.getenv("PGPORT"));
        // These system properties are set before the factory initializes the persistence kernel a
        // few steps below.
        System.setProperty("hibernate.connection.url", prefix + db);
        System.setProperty("hibernate.connection.username", System.getenv("PGUSER"));
        System.setProperty("hibernate.connection.password", System.getenv("PGPASSWORD"));
        ServerDbConnManager conns = new ServerDbConnManager(prefix, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
        FlexiContainer.registerMainComponent(ServerDbConnManager.class, conns);
        CentralServerDatabase central = new CentralServerDatabase(conns, db);
        central.open();
        FlexiContainer.registerMainComponent(CentralServerDatabase.class, central);
        TalreTroCompanyFactory factory = new TalreTroCompanyFactory();
        factory.ensurePersistenceKernelInitialized();
        factory.ensureModulesInitialized();
        CompanyManager manager = new CompanyManager(central, factory, null);
        FlexiContainer.registerMainComponent(CompanyManager.class, manager);

        // The "on conflict do nothing" clauses let the setup run again and again against the same
        // database without errors.
        try (Connection con = conns.getJDBCConnection(db);
             PreparedStatement firma = con.prepareStatement("insert into cs_firma (dbnazev, nazev, skupina, stav) "
                     + "values (?, 'Firma T1', 'default', 'ESTABLISHED') on conflict (dbnazev) do nothing");
             PreparedStatement pristup = con.prepareStatement(
                     "insert into cs_pristup (username, dbnazev) values (?, ?) on conflict do nothing")) {
            firma.setString(1, db);
            firma.executeUpdate();
            UserInfo admin = new UserInfo();
            admin.setUsername(USER);
            admin.setManageAll(true);
            central.createOrUpdateUserInternal(admin);
            pristup.setString(1, USER);
            pristup.setString(2, db);
            pristup.executeUpdate();
        }
        UserInfo user = central.findUser(USER);
        // The access check yields the DatabaseInfo from which the company context is built.
        DatabaseInfo di = manager.checkAccess(new TalreTroPrincipal(user), db, true);
        new AdminHelperImpl(central).initializeFirmaNastaveni(di, null);
        CompanyContextImpl companyContext = (CompanyContextImpl) manager.getCompanyContext(db, di);
        // The company and instance ids are bound globally for the whole class and are cleared
        // again in unbindCompany.
        CurrentInstanceCompanyKeys.setCompanyId(db);
        CurrentInstanceCompanyKeys.setInstanceId(companyContext.getInstanceId());
        userContext = manager.getUserContext(companyContext, user, LocaleResolver.getLocale(null).getLanguage());
    }

    @AfterAll
    static void unbindCompany() {
        CurrentInstanceCompanyKeys.setCompanyId(null);
        CurrentInstanceCompanyKeys.setInstanceId(null);
    }

    @BeforeEach
    @SuppressWarnings("unchecked")
    void openRequest() {
        // Each request context obtained here is released by RequestContextCleaner.closeAll after
        // the test.
        ra = new RequestArgs(RequestContextCleaner.getRequestContext(RequestContextImpl::new, userContext), "");
        Evidence ev = ra.getRequestContext().getCompanyContext().getEvidence(EvidenceType.ROLE, "role");
        // Comparing exact classes requires the role evidence to be the generic helper itself, not
        // a subclass of it.
        assertEquals(EvidenceHelper.class, ev.getClass());
        role = (EvidenceHelper) ev;
        bl = (WSValueObjectBL<Role>) role.getVoBL(ra.getRequestContext());
    }

    @AfterEach
    void closeRequest() {
        RequestContextCleaner.closeAll();
    }

    /**
     * Saves a role with the given kod and a fixed pristupK through the BL. The returned object
     * supplies the id used by getItem and delete.
     */
    private Role create(String kod) throws Exception {
        Role r = bl.newVoInstance();
        r.setKod(kod);
        r.setPristupK("typPrav.uzivatel");
        bl.update(r);
        return r;
    }

    private ParametersHolder filtered(Order... order) {
        ParametersHolder parameters = new ParametersHolder();
        // The filter rule takes the form kod begins '<p>', so only this test's roles match.
        parameters.getParameter(ListParameters.class).setFilterRules("kod begins '" + p + "'");
        parameters.getParameter(ListParameters.class).setOrder(order);
        return parameters;
    }

    /**
     * Reads the whole stream as UTF-8 and closes it, whichever format the list call returned.
     */
    private static String text(InputStream in) throws Exception {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Wraps the given role elements in one root element and imports them as XML in both
     * directions, with dry run switchable.
     */
    private Evidence.ImportResultWrapper importXml(String roles, boolean dryRun) throws Exception {
        byte[] xml = ("<talretro>" + roles + "</talretro>").getBytes(StandardCharsets.UTF_8);
        return role.importData(ra, null, new ParametersHolder(), dryRun, false, null, DataType.xml, DataType.xml, xml);
    }

    @Test
    void listsFilteredOrderedPageInXmlJsonAndCsv() throws Exception {
        for (String s : new String[] {"A", "B", "C", "D"}) {
            create(p + s);
        }
        // Worked example: roles A to D sorted descending give D, C, B, A. The arguments 2 and 1
        // must give the page C, B, with one row skipped and two taken, in all three formats.
        Order desc = new Order("kod", Order.OrderType.descending);
        String xml = text(((XmlContentWrapper) role.list(ra, 2L, 1L, DataType.xml, filtered(desc))).getContent());
        String json = text(((JavaScriptContentWrapper) role.list(ra, 2L, 1L, DataType.json, filtered(desc))).getContent());
        String csv = text((InputStream) role.list(ra, 2L, 1L, DataType.csv, filtered(desc)));
        for (String out : new String[] {xml, json, csv}) {
            assertTrue(out.indexOf(p + "C") >= 0 && out.indexOf(p + "C") < out.indexOf(p + "B"), out);
            assertFalse(out.contains(p + "D") || out.contains(p + "A"), out);
        }
        // The row count ignores paging and counts all four matching roles.
        assertEquals(4, role.getRowCount(ra, filtered()));
    }

    @Test
    void readsOneRecord() throws Exception {
        Role r = create(p);
        // The item is looked up by its numeric id. The XML must carry the id as well as the kod
        // and pristupK values that were saved.
        String xml = text(((XmlContentWrapper) role.getItem(ra, (long) r.getId(), DataType.xml, new ParametersHolder())).getContent());
        assertTrue(xml.contains("<kod>" + p + "</kod>") && xml.contains("typPrav.uzivatel"), xml);
        assertTrue(xml.contains("<id>" + r.getId() + "</id>"), xml);
    }

    @Test
    void importCreatesAndUpdatesAndDryRunChangesNothing() throws Exception {
        create(p + "U");
        // An id of the form "code:<kod>" refers to a role by its code. In one file, D would be new
        // and U would change its pristupK.
        Evidence.ImportResultWrapper dry = importXml("<role><id>code:" + p + "D</id></role>"
                + "<role><id>code:" + p + "U</id><pristupK>typPrav.admin</pristupK></role>", true);
        assertTrue(dry.success, dry.result);
        // The BL is closed before reading back. The dry run must leave no role D and must leave U
        // at its old pristupK.
        bl.close();
        assertNull(bl.findByCode(p + "D"));
        assertEquals("typPrav.uzivatel", bl.findByCode(p + "U").getPristupK());

        // The real import creates N and updates U, and both end up with the imported pristupK.
        Evidence.ImportResultWrapper done = importXml("<role><id>code:" + p + "N</id><pristupK>typPrav.admin</pristupK></role>"
                + "<role><id>code:" + p + "U</id><pristupK>typPrav.admin</pristupK></role>", false);
        assertTrue(done.success, done.result);
        bl.close();
        assertEquals("typPrav.admin", bl.findByCode(p + "N").getPristupK());
        assertEquals("typPrav.admin", bl.findByCode(p + "U").getPristupK());
    }

    @Test
    void deletesAndRefusesAnUnknownId() throws Exception {
        Role r = create(p);
        role.delete(ra, (long) r.getId());
        bl.close();
        assertNull(bl.findByCode(p));
        // A second delete of the same id must fail with WSObjectNotFoundException rather than pass
        // silently.
        assertThrows(WSObjectNotFoundException.class, () -> role.delete(ra, (long) r.getId()));
    }

    @Test
    void pdfOfTwoRecordsHoldsTheirValues() throws Exception {
        create(p + "A");
        create(p + "B");
        // Null paging arguments list every filtered row. The PDF comes back as a FileResult, and
        // its text is extracted with PDFBox to find both codes.
        FileResult pdf = (FileResult) role.list(ra, null, null, DataType.pdf, filtered());
        try (PDDocument doc = Loader.loadPDF(pdf.data.readAllBytes())) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains(p + "A") && text.contains(p + "B"), text);
        }
    }
}
