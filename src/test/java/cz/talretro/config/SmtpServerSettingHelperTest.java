/*
 * Tests SmtpServerSettingHelper against a real PostgreSQL database. One test saves an SMTP
 * configuration, checks that the stored setting text does not contain the plain password, reads
 * every field back and then removes the setting. The other test checks that checkValid rejects a
 * port out of range and a sender without an address. Both tests share one static WSDbSettingHelper
 * and a proxy WSProject built on it, so a setting written by the helper can be read directly by
 * its key. setUp must set the Hibernate connection properties before any helper touches the
 * database.
 */
package cz.talretro.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cz.talretro.WSProject;
import cz.talretro.api.SmtpAuthenticator;
import cz.talretro.api.SmtpConf;
import cz.talretro.service.WSBusinessException;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SMTP server firmy v nastaveni jeji databaze (lokalni PostgreSQL z bin/local-postgres.sh,
 * nastaveni z promennych PG*; bez nich se test preskoci).
 */
class SmtpServerSettingHelperTest {

    /**
     * Created with a null argument and shared by the proxy and the tests, so the raw stored value
     * of CONF_KEY can be inspected next to the helper's own reads.
     */
    private static final WSDbSettingHelper SETTINGS = new WSDbSettingHelper(null);

    /** Projekt firmy: jen nastaveni databaze a jazykovy balicek, ktere helper cte. */
    private static final WSProject PROJECT = (WSProject) Proxy.newProxyInstance(
            WSProject.class.getClassLoader(), new Class<?>[] {WSProject.class}, (proxy, method, args) -> {
                // Dispatch is by method name only: the helper may call just these two methods, and
                // any other WSProject call throws UnsupportedOperationException, so a new
                // dependency fails the test loudly instead of quietly getting null.
                switch (method.getName()) {
                    case "getDbSettingHelper": return SETTINGS;
                    case "getBundle": return WSBundle.getDefaultBundle();
                    default: throw new UnsupportedOperationException(method.getName());
                }
            });

    @BeforeAll
    static void setUp() {
        // An assumption in @BeforeAll aborts the whole class, so both tests are reported as
        // skipped, not failed, when no PG* variables are exported.
        assumeTrue(System.getenv("PGHOST") != null, "no database settings: eval \"$(bin/local-postgres.sh)\"");
        System.setProperty("hibernate.connection.url", String.format("jdbc:postgresql://%s:%s/%s",
                System.getenv("PGHOST"), System.getenv("PGPORT"), System.getenv("PGDATABASE")));
        System.setProperty("hibernate.connection.username", System.getenv("PGUSER"));
        System.setProperty("hibernate.connection.password", System.getenv("PGPASSWORD"));
    }

    @Test
    void savedServerIsReadBackWithThePasswordEncryptedAtRest() throws Exception {
        SmtpServerSettingHelper helper = new SmtpServerSettingHelper(PROJECT);
        helper.saveSmtpConf(new SmtpConf("127.0.0.1", "2525", "faktury@firma.cz", SmtpConf.EncryptionMode.NONE,
                new SmtpAuthenticator("faktury", "tajne-heslo")));

        // The raw setting must not hold the password text, while the read below must return it
        // decrypted.
        assertFalse(SETTINGS.getValueString(SmtpServerSettingHelper.CONF_KEY).contains("tajne-heslo"));
        SmtpConf conf = helper.getSmtpConfSettingFromDB();
        assertEquals("127.0.0.1", conf.getHost());
        assertEquals("2525", conf.getPort());
        assertEquals("faktury@firma.cz", conf.getDefaultFrom());
        assertEquals(SmtpConf.EncryptionMode.NONE, conf.getEncryptionMode());
        assertEquals("faktury", conf.getAuthenticator().getUsername());
        assertEquals("tajne-heslo", conf.getAuthenticator().getPassword());

        // After removal the getter returns null, which also leaves the shared database without the
        // setting for later runs.
        helper.removeSmtpConfSetting();
        assertNull(helper.getSmtpConfSettingFromDB());
    }

    @Test
    void checkValidRejectsPortOutOfRangeAndSenderWithoutAddress() {
        SmtpServerSettingHelper helper = new SmtpServerSettingHelper(PROJECT);
        // 70000 is above 65535, the highest TCP port, and the error message must name the rejected
        // value.
        WSBusinessException port = assertThrows(WSBusinessException.class,
                () -> helper.checkValid("127.0.0.1", "70000", "faktury@firma.cz"));
        assertTrue(port.getMessage().contains("70000"), port.getMessage());
        // A sender with no at sign fails validation as well.
        assertThrows(WSBusinessException.class, () -> helper.checkValid("127.0.0.1", "25", "faktury"));
    }
}
