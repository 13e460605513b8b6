/*
 * Keeps the server-wide records in the central PostgreSQL database named by dbNazev: the
 * installation id, licence groups, users with salted PBKDF2 password hashes, companies,
 * user-to-company access grants and integration identities. Each query borrows its own JDBC
 * connection from the connection manager and closes it before the method returns, so no connection
 * or transaction spans two calls. The only state kept between calls is the cached installation id.
 * open() has to run first, because it runs the schema script and seeds the id row that
 * getInstanceId reads. User and company writes are upserts keyed by username or database name,
 * grant inserts skip pairs that already exist, and every caught SQLException is rethrown as
 * WSServerRTException naming the database.
 */
package cz.talretro.net.server.database;

import cz.talretro.api.NamedUserType;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.TalreTroConnector;
import cz.talretro.service.WSServerRTException;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.IntegrationInfo;
import cz.talretro.vo.IntegrationService;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The central database of the server: the installation id, the licence groups, the users, the
 * companies and which user may open which company. Its tables come from
 * {@code /sql/central.sql}, run by {@link #open()}. It is also the server's
 * {@link TalreTroConnector}: the access rights it grants are its own rows.
 */
public class CentralServerDatabase implements TalreTroConnector {

    /**
     * Used for debug traces of the writes and for info when a company database is created.
     */
    private static final Logger LOG = LoggerFactory.getLogger(CentralServerDatabase.class);

    /**
     * open runs this script on each call, so its statements must tolerate tables that already
     * exist.
     */
    private static final String SCHEMA_SCRIPT = "/sql/central.sql";

    /**
     * The insert in createOrUpdateUserInternal binds its 13 placeholders by position in this
     * order. Adding a column therefore needs a placeholder, a setter there and a line in readUser.
     * The password column heslo is left out, so reading and upserting users never touches the
     * stored hash.
     */
    private static final String USER_COLUMNS = "username, skupina, defaultrole, givenname, familyname, email, mobile, "
            + "systemuser, blocked, manageall, apiaccess, usertype, lastlogin";

    /**
     * Marks the only hash format checkPassword accepts; a stored value without this prefix never
     * matches.
     */
    private static final String PASSWORD_HASH_PREFIX = "pbkdf2-sha256$";
    /**
     * Each hash records its own iteration count, so changing this affects only passwords set
     * afterwards, and older hashes still verify with the count they were made with.
     */
    private static final int PASSWORD_ITERATIONS = 120_000;
    /**
     * 16 salt bytes encode to 24 Base64 characters, two of them '=' padding.
     */
    private static final int PASSWORD_SALT_BYTES = 16;
    /**
     * 256 bits give a 32-byte hash, which is 44 Base64 characters, so a stored value looks like
     * pbkdf2-sha256$120000$ followed by 24 characters, '$' and 44 characters.
     */
    private static final int PASSWORD_HASH_BITS = 256;
    /**
     * One shared generator serves all threads; SecureRandom may be used concurrently.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /** A company database name goes into CREATE DATABASE as it is, so only plain identifiers. */
    private static final Pattern DB_NAME = Pattern.compile("[a-z_][a-z0-9_]{0,62}");

    /**
     * Supplies a new connection for each query; the class never holds one between calls.
     */
    private final ServerDbConnManager connManager;
    /**
     * Both the database every query connects to and the name quoted in every error message.
     */
    private final String dbNazev;

    /**
     * Filled lazily by getInstanceId; volatile so a value read by one thread is seen by the
     * others.
     */
    private volatile String instanceId;

    /**
     * @param connManager connections of the server
     * @param dbNazev name of the central database
     */
    public CentralServerDatabase(ServerDbConnManager connManager, String dbNazev) {
        // Nothing is touched here; tables and the installation id exist only after open().
        this.connManager = connManager;
        this.dbNazev = dbNazev;
    }

    /**
     * Creates the missing tables and the installation id (a random UUID, kept for good).
     */
    public void open() {
        // The stream, connection and statement close in reverse order whether the script succeeds
        // or fails.
        try (InputStream in = CentralServerDatabase.class.getResourceAsStream(SCHEMA_SCRIPT);
             Connection con = connManager.getJDBCConnection(dbNazev);
             Statement st = con.createStatement()) {
            // getResourceAsStream gives null for a missing resource. The IllegalStateException is
            // neither an IOException nor an SQLException, so it leaves open() unwrapped.
            if (in == null) {
                throw new IllegalStateException(SCHEMA_SCRIPT + " not found on the classpath");
            }
            // Logs the script path and the database it runs on.
            LOG.debug("Running {} on '{}'", SCHEMA_SCRIPT, dbNazev);
            // The whole script text is sent in a single execute call.
            st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Inserts only while cs_instance is empty, so the first id stays and later calls leave
            // the table as it is.
            try (PreparedStatement ps = con.prepareStatement(
                    "insert into cs_instance (instanceid) select ? where not exists (select 1 from cs_instance)")) {
                // A fresh UUID is generated on every open, but it is discarded whenever a row
                // already exists.
                ps.setString(1, UUID.randomUUID().toString());
                ps.executeUpdate();
            }
        } catch (IOException | SQLException e) {
            // Both failure kinds carry the database name and the original cause.
            throw new WSServerRTException("Central database '" + dbNazev + "' cannot be opened: " + e.getMessage(), e);
        }
    }

    /**
     * @return the id of this installation
     */
    public String getInstanceId() {
        // Threads racing here may each run the query; they store the same value, so the race only
        // costs an extra query.
        if (instanceId == null) {
            // No parameter is bound, and only the first row is read; open inserts at most one row.
            instanceId = queryString("select instanceid from cs_instance", null);
        }
        // Null only when open() never seeded the table.
        return instanceId;
    }

    /**
     * @return the licence group that users and companies get when none is given
     */
    public OpaqueId getDefaultGroup() {
        // When several groups are flagged vychozi, the one with the alphabetically first kod wins;
        // null when none is flagged.
        String kod = queryString("select kod from cs_skupina where vychozi order by kod limit 1", null);
        // Wraps the code so callers get the same type as the group fields of users and companies.
        return kod != null ? new OpaqueId(kod) : null;
    }

    /**
     * @return whether a user that is not a system user exists, i.e. the first administrator was
     *         created
     */
    public boolean hasUsers() {
        // System users are ignored, so a database holding only system users still reports false.
        return queryString("select username from cs_uzivatel where not systemuser limit 1", null) != null;
    }

    /**
     * @return the user, or null when there is no user of that name
     */
    public UserInfo findUser(String username) {
        // The username is bound as a parameter rather than spliced into the SQL text.
        try (Connection con = connManager.getJDBCConnection(dbNazev);
             PreparedStatement ps = con.prepareStatement(
                     "select " + USER_COLUMNS + " from cs_uzivatel where username = ?")) {
            ps.setString(1, username);
            try (ResultSet rs = ps.executeQuery()) {
                // Username is the upsert key, so at most one row is expected; only the first is
                // read.
                return rs.next() ? readUser(rs) : null;
            }
        } catch (SQLException e) {
            // Every catch funnels through failure() so messages name the database.
            throw failure(e);
        }
    }

    /**
     * Stores the user under its username: inserts a new user or overwrites all fields of the
     * existing one.
     */
    public void createOrUpdateUserInternal(UserInfo user) {
        // The password is not part of UserInfo's columns, so logging the user does not log a hash.
        LOG.debug("createOrUpdateUserInternal(user={})", user);
        // "on conflict (username)" needs a unique constraint on username; it turns a second save
        // of the same name into an update of every column except username and heslo.
        try (Connection con = connManager.getJDBCConnection(dbNazev);
             PreparedStatement ps = con.prepareStatement(
                     "insert into cs_uzivatel (" + USER_COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                     + "on conflict (username) do update set skupina = excluded.skupina, "
                     + "defaultrole = excluded.defaultrole, givenname = excluded.givenname, "
                     + "familyname = excluded.familyname, email = excluded.email, mobile = excluded.mobile, "
                     + "systemuser = excluded.systemuser, blocked = excluded.blocked, "
                     + "manageall = excluded.manageall, apiaccess = excluded.apiaccess, "
                     + "usertype = excluded.usertype, lastlogin = excluded.lastlogin")) {
            // Placeholder positions must follow USER_COLUMNS exactly.
            ps.setString(1, user.getUsername());
            // A user without a licence group is stored with a null skupina.
            ps.setString(2, user.getLicenseGroup() != null ? user.getLicenseGroup().toString() : null);
            ps.setString(3, user.getDefaultRole());
            ps.setString(4, user.getGivenName());
            ps.setString(5, user.getFamilyName());
            ps.setString(6, user.getEmail());
            ps.setString(7, user.getMobile());
            ps.setBoolean(8, user.isSystemUser());
            ps.setBoolean(9, user.isBlocked());
            ps.setBoolean(10, user.isManageAll());
            ps.setBoolean(11, user.isApiAccessEnabled());
            // getUserType() must not be null; its enum name is what readUser parses back.
            ps.setString(12, user.getUserType().name());
            // java.util.Date is converted through its millisecond value; a null date stays null.
            ps.setTimestamp(13, user.getLastLoginDate() != null ? new Timestamp(user.getLastLoginDate().getTime()) : null);
            // A newly inserted user has no password, so checkPassword returns false for it until
            // setPassword runs.
            ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * @return all users, by username
     */
    public List<UserInfo> findUsers() {
        // The result set is declared as a resource too, so it closes before the statement and
        // connection.
        try (Connection con = connManager.getJDBCConnection(dbNazev);
             PreparedStatement ps = con.prepareStatement(
                     "select " + USER_COLUMNS + " from cs_uzivatel order by username");
             ResultSet rs = ps.executeQuery()) {
            List<UserInfo> users = new ArrayList<>();
            while (rs.next()) {
                users.add(readUser(rs));
            }
            // Empty when there are no users, never null.
            return users;
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * Sets the password of an existing user. Only a salted PBKDF2 hash is stored, as
     * {@code pbkdf2-sha256$iterations$salt$hash} (salt and hash in Base64).
     *
     * @throws WSServerRTException when there is no such user
     */
    public void setPassword(String username, String password) {
        LOG.debug("setPassword(username={})", username);
        // A fresh salt per call means setting the same password twice stores two different
        // strings.
        byte[] salt = new byte[PASSWORD_SALT_BYTES];
        RANDOM.nextBytes(salt);
        // The iteration count and salt are written into the value so checkPassword can repeat the
        // derivation without any other stored settings.
        String hash = PASSWORD_HASH_PREFIX + PASSWORD_ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt)
                + "$" + Base64.getEncoder().encodeToString(pbkdf2(password, salt, PASSWORD_ITERATIONS));
        try (Connection con = connManager.getJDBCConnection(dbNazev);
             PreparedStatement ps = con.prepareStatement("update cs_uzivatel set heslo = ? where username = ?")) {
            ps.setString(1, hash);
            ps.setString(2, username);
            // An update count of 0 means no row matched the username; the hash computed above is
            // then discarded.
            if (ps.executeUpdate() == 0) {
                throw new WSServerRTException("Central database '" + dbNazev + "': no user '" + username + "'", null);
            }
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * Renames the company {@code companyId} (its database name).
     */
    public void updateCompanyName(String companyId, String nazev) {
        LOG.debug("updateCompanyName(companyId={}, nazev={})", companyId, nazev);
        try (Connection con = connManager.getJDBCConnection(dbNazev);
             PreparedStatement ps = con.prepareStatement("update cs_firma set nazev = ? where dbnazev = ?")) {
            ps.setString(1, nazev);
            ps.setString(2, companyId);
            // No error when no company matches; the update count is ignored.
            ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * Switches the watching of data changes of the company (the web hooks' watcher) on or off.
     */
    public void setWatchingChanges(String companyId, boolean watching) {
        try (Connection con = connManager.getJDBCConnection(dbNazev);
             PreparedStatement ps = con.prepareStatement("update cs_firma set watchingchanges = ? where dbnazev = ?")) {
            ps.setBoolean(1, watching);
            ps.setString(2, companyId);
            // As with the rename, a missing company is silently skipped.
            ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * @return the ids of the established companies whose data changes are watched
     */
    public List<String> findWatchingCompanies() {
        // Companies in any other state are left out even when their flag is on.
        try (Connection con = connManager.getJDBCConnection(dbNazev);
             PreparedStatement ps = con.prepareStatement(
                     "select dbnazev from cs_firma where watchingchanges and stav = 'ESTABLISHED' order by dbnazev");
             ResultSet rs = ps.executeQuery()) {
            List<String> companies = new ArrayList<>();
            while (rs.next()) {
                companies.add(rs.getString(1));
            }
            return companies;
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * @return whether the user exists, has a password and {@code password} is that password
     */
    public boolean checkPassword(String username, String password) {
        // Null both for an unknown user and for a user who never had a password; both end in
        // false.
        String stored = queryString("select heslo from cs_uzivatel where username = ?", username);
        // A null password is checked only after the query, so the lookup always runs.
        if (stored == null || !stored.startsWith(PASSWORD_HASH_PREFIX) || password == null) {
            return false;
        }
        // The '$' is escaped because split takes a regex. Standard Base64 never contains '$', so
        // "120000$salt$hash" splits into exactly three parts.
        String[] parts = stored.substring(PASSWORD_HASH_PREFIX.length()).split("\\$");
        if (parts.length != 3) {
            return false;
        }
        byte[] expected = Base64.getDecoder().decode(parts[2]);
        // Uses the count and salt stored with the hash, not the current constants, so old hashes
        // still verify.
        byte[] actual = pbkdf2(password, Base64.getDecoder().decode(parts[1]), Integer.parseInt(parts[0]));
        // MessageDigest.isEqual compares the whole arrays instead of stopping at the first
        // differing byte, and gives false when the lengths differ.
        return java.security.MessageDigest.isEqual(expected, actual);
    }

    /**
     * @return the companies the user may open (has an access grant to), by company id
     */
    public List<DatabaseInfo> findDatabaseInfos(UserInfo user) {
        // The grant ids are collected first, so this connection is closed before findDatabaseInfo
        // opens one per company.
        List<String> ids = new ArrayList<>();
        try (Connection con = connManager.getJDBCConnection(dbNazev);
             PreparedStatement ps = con.prepareStatement(
                     "select dbnazev from cs_pristup where username = ? order by dbnazev")) {
            ps.setString(1, user.getUsername());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            throw failure(e);
        }
        List<DatabaseInfo> companies = new ArrayList<>();
        // One query per granted company: N grants mean N+1 round trips.
        for (String id : ids) {
            DatabaseInfo di = findDatabaseInfo(id);
            // A grant whose company has no cs_firma row is skipped, so the list may be shorter
            // than the grants.
            if (di != null) {
                companies.add(di);
            }
        }
        return companies;
    }

    /**
     * The key length is given in bits, so the result is 32 bytes.
     */
    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, PASSWORD_HASH_BITS);
            // PBKDF2WithHmacSHA256 is a standard JDK algorithm name.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param companyId the company id (its database name)
     * @return the company, or null when there is no such company
     */
    public DatabaseInfo findDatabaseInfo(String companyId) {
        // The company id is the database name and is the lookup key.
        try (Connection con = connManager.getJDBCConnection(dbNazev);
             PreparedStatement ps = con.prepareStatement(
                     "select dbnazev, nazev, show, skupina, stav, watchingchanges from cs_firma where dbnazev = ?")) {
            ps.setString(1, companyId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                DatabaseInfo di = new DatabaseInfo();
                di.setDbNazev(rs.getString("dbnazev"));
                di.setNazev(rs.getString("nazev"));
                // show and watchingchanges are read as booleans; an SQL null comes back as false.
                di.setShow(rs.getBoolean("show"));
                String skupina = rs.getString("skupina");
                // A company without a licence group gets a null group.
                di.setLicenseGroup(skupina != null ? new OpaqueId(skupina) : null);
                // valueOf throws IllegalArgumentException for stored text that is not a Stav name,
                // and that exception is not caught here.
                di.setStavEnum(DatabaseInfo.Stav.valueOf(rs.getString("stav")));
                di.setWatchingChanges(rs.getBoolean("watchingchanges"));
                return di;
            }
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * Creates the PostgreSQL database of a company when the server has none of that name.
     *
     * @return whether it was created
     */
    public boolean createDatabase(String companyId) {
        // The name is spliced into the SQL text because identifiers cannot be bound parameters, so
        // only names matching DB_NAME pass: "shop_1" is accepted, "Shop-1" is rejected for the
        // capital and the hyphen, and the limit is 63 characters.
        if (!DB_NAME.matcher(companyId).matches()) {
            throw new WSServerRTException("Invalid company database name '" + companyId + "'", null);
        }
        // Checked against the server's catalogue pg_database, so a database of that name made
        // outside this class also counts as existing.
        if (queryString("select datname from pg_database where datname = ?", companyId) != null) {
            return false;
        }
        LOG.info("Creating database '{}'", companyId);
        try (Connection con = connManager.getJDBCConnection(dbNazev);
             Statement st = con.createStatement()) {
            // Runs on a connection to the central database, since the new database does not exist
            // yet.
            st.execute("create database " + companyId);
            return true;
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * Stores the company under its database name: inserts it or overwrites its name and state.
     */
    public void createOrUpdateCompany(DatabaseInfo company) {
        LOG.debug("createOrUpdateCompany(company={})", company);
        // On conflict only nazev and stav change; the licence group stays as first inserted, and
        // show and watchingchanges are not written at all.
        try (Connection con = connManager.getJDBCConnection(dbNazev);
             PreparedStatement ps = con.prepareStatement("insert into cs_firma (dbnazev, nazev, skupina, stav) "
                     + "values (?, ?, ?, ?) on conflict (dbnazev) do update set nazev = excluded.nazev, "
                     + "stav = excluded.stav")) {
            ps.setString(1, company.getDbNazev());
            ps.setString(2, company.getNazev());
            ps.setString(3, company.getLicenseGroup() != null ? company.getLicenseGroup().toString() : null);
            // getStavEnum() must not be null.
            ps.setString(4, company.getStavEnum().name());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * Creates the users that are not in the central database yet and gives each access to the
     * company.
     */
    @Override
    public int createUsersWithAccess(List<UserInfo> users, DatabaseInfo company, Authenticator authenticator) {
        // Counts new grants only: "on conflict do nothing" reports 0 for a pair that already
        // exists, so for three users of whom one was already granted the result is 2.
        int count = 0;
        for (UserInfo user : users) {
            // Users already present keep their stored fields; only missing ones are inserted.
            if (findUser(user.getUsername()) == null) {
                createOrUpdateUserInternal(user);
            }
            count += updateAccess("insert into cs_pristup (username, dbnazev) values (?, ?) on conflict do nothing",
                    user.getUsername(), company);
        }
        return count;
    }

    @Override
    public void deleteUserFromCompany(String username, DatabaseInfo company, Authenticator authenticator) {
        // The delete count is ignored, so removing a grant that does not exist is not an error.
        updateAccess("delete from cs_pristup where username = ? and dbnazev = ?", username, company);
    }

    /**
     * Both SQL strings used here must put username first and the database name second.
     */
    private int updateAccess(String sql, String username, DatabaseInfo company) {
        try (Connection con = connManager.getJDBCConnection(dbNazev);
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, username);
            ps.setString(2, company.getDbNazev());
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * @return how many access grants the user has to the company: 0 when the user may not open it
     */
    public Long findAccessCount(UserInfo user, DatabaseInfo company) {
        // count(*) without grouping returns exactly one row, so rs.next() below is true and the
        // count is 0 when there is no grant.
        try (Connection con = connManager.getJDBCConnection(dbNazev);
             PreparedStatement ps = con.prepareStatement(
                     "select count(*) from cs_pristup where username = ? and dbnazev = ?")) {
            ps.setString(1, user.getUsername());
            ps.setString(2, company.getDbNazev());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * @return the stored identity of this installation with the service, or null when none
     */
    public IntegrationInfo findIntegration(IntegrationService service) {
        // Rows are keyed by the service's enum name.
        try (Connection con = connManager.getJDBCConnection(dbNazev);
             PreparedStatement ps = con.prepareStatement(
                     "select instanceref, privatekey, publickey, registeredat from cs_integrace where service = ?")) {
            ps.setString(1, service.name());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                IntegrationInfo info = new IntegrationInfo();
                info.setService(service);
                info.setInstanceRef(rs.getString(1));
                info.setPrivateKey(rs.getString(2));
                info.setPublicKey(rs.getString(3));
                Timestamp registeredAt = rs.getTimestamp(4);
                // A service that is stored but never accepted has a null registration date.
                info.setRegisteredAt(registeredAt != null ? new java.util.Date(registeredAt.getTime()) : null);
                return info;
            }
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * Stores a new identity; fails (WSServerRTException) when the service already has one.
     */
    public void createIntegration(IntegrationInfo info) {
        try (Connection con = connManager.getJDBCConnection(dbNazev);
             PreparedStatement ps = con.prepareStatement("insert into cs_integrace "
                     + "(service, instanceref, privatekey, publickey, registeredat) values (?, ?, ?, ?, ?)")) {
            // getService() must not be null; its enum name is the key findIntegration looks up.
            ps.setString(1, info.getService().name());
            ps.setString(2, info.getInstanceRef());
            ps.setString(3, info.getPrivateKey());
            ps.setString(4, info.getPublicKey());
            // The date may be null here, unlike in markIntegrationRegistered.
            ps.setTimestamp(5, info.getRegisteredAt() != null ? new Timestamp(info.getRegisteredAt().getTime()) : null);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * Records when the service accepted the stored identity.
     */
    public void markIntegrationRegistered(IntegrationService service, java.util.Date registeredAt) {
        try (Connection con = connManager.getJDBCConnection(dbNazev);
             PreparedStatement ps = con.prepareStatement("update cs_integrace set registeredat = ? where service = ?")) {
            // registeredAt must not be null. When no row exists for the service, the update
            // changes nothing and reports no error.
            ps.setTimestamp(1, new Timestamp(registeredAt.getTime()));
            ps.setString(2, service.name());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * With a null param no placeholder is bound. Null comes back both when there is no row and
     * when the first column of the first row is null, and callers cannot tell these apart.
     */
    private String queryString(String sql, String param) {
        try (Connection con = connManager.getJDBCConnection(dbNazev);
             PreparedStatement ps = con.prepareStatement(sql)) {
            if (param != null) {
                ps.setString(1, param);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * Columns are read by label, so their order in USER_COLUMNS does not matter here.
     */
    private static UserInfo readUser(ResultSet rs) throws SQLException {
        UserInfo user = new UserInfo();
        user.setUsername(rs.getString("username"));
        String skupina = rs.getString("skupina");
        user.setLicenseGroup(skupina != null ? new OpaqueId(skupina) : null);
        user.setDefaultRole(rs.getString("defaultrole"));
        user.setGivenName(rs.getString("givenname"));
        user.setFamilyName(rs.getString("familyname"));
        user.setEmail(rs.getString("email"));
        user.setMobile(rs.getString("mobile"));
        user.setSystemUser(rs.getBoolean("systemuser"));
        user.setBlocked(rs.getBoolean("blocked"));
        user.setManageAll(rs.getBoolean("manageall"));
        user.setApiAccessEnabled(rs.getBoolean("apiaccess"));
        // valueOf throws IllegalArgumentException for a stored type that is not a NamedUserType
        // name.
        user.setUserType(NamedUserType.valueOf(rs.getString("usertype")));
        Timestamp lastLogin = rs.getTimestamp("lastlogin");
        user.setLastLoginDate(lastLogin != null ? new java.util.Date(lastLogin.getTime()) : null);
        return user;
    }

    /**
     * Returns instead of throwing so callers write "throw failure(e)", and the compiler then sees
     * the method end there.
     */
    private WSServerRTException failure(SQLException e) {
        return new WSServerRTException("Central database '" + dbNazev + "': " + e.getMessage(), e);
    }
}
