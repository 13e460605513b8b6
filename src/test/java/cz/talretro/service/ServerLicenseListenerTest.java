/*
 * Drives ServerLicenseListener with a bundle that knows only "licenseAFB". It checks the message
 * and warning title stored for the new-version, rent-expiry, read-only and blocked-user notices.
 * Texts shown under a license key get the SALES fragment and then the "licenseAFB" text appended.
 * %p markers are filled in order from the trailing arguments. JUnit creates a new test instance
 * per method, so each test starts with a fresh listener.
 */
package cz.talretro.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.api.BundleAccessor;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ServerLicenseListenerTest {

    /**
     * The leading and trailing spaces matter because this fragment is concatenated directly
     * between the message and the bundle text.
     */
    private static final String SALES = " <a href=\"https://support.example/redirect/sales/\">obchodní oddělení</a> ";

    /** Balicek, ktery zna jen klic "licenseAFB"; ostatni texty jsou vychozi texty volajiciho. */
    private final ServerLicenseListener listener = new ServerLicenseListener(new BundleAccessor() {
        @Override
        protected String getBundleText(String key) {
            // Map.get returns null for any other key, so the listener falls back to the default
            // text the caller passes in.
            return Map.of("licenseAFB", "Vyrobce.").get(key);
        }
    });

    @Test
    void newVersionDialogFillsMessageAndTitleAndHiddenDialogKeepsThem() {
        // The first argument true fills the message and title. The later call with false must
        // leave both exactly as this call set them.
        listener.showNewVersionDialog(true, "2.1", "http://localhost/nova", "Nová verze", "Popis");
        String msg = "Nová verze\nPopis\nPro více informací navštivte <a href=\"http://localhost/nova\">webové stránky.</a>";
        assertEquals(msg, listener.getMessage());
        assertEquals("Informace o nové verzi: 2.1", listener.getWarningTitle());

        listener.showNewVersionDialog(false, "3.0", "http://localhost/jina", "Jiná", "Jiný");
        assertEquals(msg, listener.getMessage());
        assertEquals("Informace o nové verzi: 2.1", listener.getWarningTitle());
    }

    @Test
    void rentExpiryFillsParametersAndReadOnlyUsesSameTitle() {
        // The two %p markers are replaced left to right by the two trailing arguments. The second
        // one is an int and is printed as "5".
        listener.showLicenseRentToExpiredDialog("licenseRentKonec", "Pronájem končí %p, zbývá %p dní.", "31.1.2027", 5);
        assertEquals("Pronájem končí 31.1.2027, zbývá 5 dní." + SALES + "Vyrobce.", listener.getMessage());
        assertEquals("Uplynutí doby pronájmu licence", listener.getWarningTitle());

        // The read-only notice sets its own message but keeps the same title as rent expiry.
        listener.showLicenseReadOnlyDialog("licenseReadOnly", "Licence je jen pro čtení.");
        assertEquals("Licence je jen pro čtení." + SALES + "Vyrobce.", listener.getMessage());
        assertEquals("Uplynutí doby pronájmu licence", listener.getWarningTitle());
    }

    @Test
    void blockUserWithoutKeyUsesGenericTextAndStaysBlocked() throws Exception {
        // With a null key the cause is wrapped in a generic blocked-license sentence. The SALES
        // fragment and bundle text are appended after it as usual.
        listener.blockUser(null, "neplatný klíč.", null);
        assertEquals("Zadaný uživatel má blokovanou licenci: neplatný klíč. V případě nejasností kontakujte "
                + SALES + "Vyrobce.", listener.getMessage());
        assertEquals("Zablokovaná licence", listener.getWarningTitle());

        listener.showLicenseReadOnlyDialog("licenseReadOnly", "Jen pro čtení.");
        // errorOccured replaces the message with the given text, but the user stays blocked after
        // both later calls.
        listener.errorOccured("Chyba licence", new LicenseHelper());
        assertEquals("Chyba licence", listener.getMessage());
        assertTrue(listener.isUserBlocked());
    }

    @Test
    void blockUserWithKeyUsesCauseAsFallbackWithParameters() throws Exception {
        // The key is missing from the bundle, so the given text is used. Its %p is filled from the
        // trailing user code.
        listener.blockUser("licenseBlokUzivatel", "Uživatel %p je blokován.", null, "novak");
        assertEquals("Uživatel novak je blokován." + SALES + "Vyrobce.", listener.getMessage());
        assertTrue(listener.isUserBlocked());
    }
}
