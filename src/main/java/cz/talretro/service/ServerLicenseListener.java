/*
 * Implements LicenseListener without any user interface. Each license callback stores a localized
 * message and, for most callbacks, a title, built through the bundle accessor. The caller reads
 * them afterwards through getMessage, getWarningTitle and isUserBlocked. Each callback overwrites
 * the previous message, so only the latest event's text is kept. Several messages end with an HTML
 * link to the sales department and a vendor line.
 */
package cz.talretro.service;

import cz.talretro.api.BundleAccessor;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class ServerLicenseListener implements LicenseListener {
    private static final Logger LOG = Logger.getLogger(ServerLicenseListener.class);

    /**
     * Every text is requested with a key and a Czech default text, plus optional format
     * parameters.
     */
    private BundleAccessor bundleAccessor;

    public ServerLicenseListener(BundleAccessor bundleAccessor) {
        this.bundleAccessor = bundleAccessor;
    }

    /**
     * Set by blockUser and not reset anywhere in this class.
     */
    private boolean userBlocked = false;

    private String msg = "";

    public String getMessage() {
        return msg;
    }

    private String title = "";

    boolean licenseUpdated = false;

    /**
     * Returns false without using any argument.
     */
    public boolean updateLicense(File licFile, boolean ask, String url, String message)
            throws IOException, MalformedURLException, NoSuchAlgorithmException, KeyManagementException, WSServerException {
        return false;
    }

    /**
     * Replaces only the message; the title stays from the previous callback.
     */
    public void errorOccured(String message, LicenseHelper licenseHelper) {
        msg = message;
    }

    /**
     * When the flag is false, the message and title stay unchanged. Otherwise the message is the
     * short text, then the long text, then the info sentence and an HTML link to the given url.
     * The version is passed as the title's parameter.
     */
    public void showNewVersionDialog(boolean showNewVersionDialog, String version, String url, String message, String longMessage) {
        if (!showNewVersionDialog) {
            return;
        }
        msg = message + "\n" + longMessage + "\n" + bundleAccessor.getMessage("newVersionInfo", "Pro více informací navštivte");
        msg += " <a href=\"" + url + "\">" + bundleAccessor.getMessage("newVersionLink", "webové stránky.") + "</a>";
        title = bundleAccessor.getMessage("newVersionTitle", "Informace o nové verzi: %p", version);
    }

    public void showLicenseRentToExpiredDialog(String key, String text, Object... params) {
        msg = bundleAccessor.getMessage(key, text, params);
        msg += " <a href=\"https://support.example/redirect/sales/\">" +
                bundleAccessor.getMessage("licenseObchOddeleniLink", "obchodní oddělení") + "</a> ";
        msg += bundleAccessor.getMessage("licenseAFB", "Example Software.");
        title = bundleAccessor.getMessage("licenseRentToExpiredTitle", "Uplynutí doby pronájmu licence");
    }

    /**
     * A non-null causeKey uses cause as the default text for that key, with params. Otherwise
     * cause becomes the parameter of the generic blocked-user text, and params are not used.
     */
    public void blockUser(String causeKey, String cause, Calendar date, Object... params) throws WSBusinessException {
        userBlocked = true;
        title = bundleAccessor.getMessage("licenseBlockedTitle", "Zablokovaná licence");
        if (causeKey != null) {
            msg = bundleAccessor.getMessage(causeKey, cause, params);
        } else {
            msg = bundleAccessor.getMessage("loginDialogBlokovanaLicenceUzivatele",
                    "Zadaný uživatel má blokovanou licenci: %p V případě nejasností kontakujte ", cause);
        }
        msg += " <a href=\"https://support.example/redirect/sales/\">" +
                bundleAccessor.getMessage("licenseObchOddeleniLink", "obchodní oddělení") + "</a> ";
        msg += bundleAccessor.getMessage("licenseAFB", "Example Software.");
    }


    public boolean isUserBlocked() {
        return userBlocked;
    }

    public String getWarningTitle() {
        return title;
    }

    public void setLicenseROUpdated(boolean licenseUpdated) {
        this.licenseUpdated = licenseUpdated;
    }

    /**
     * Reuses the rent-expiry title.
     */
    public void showLicenseReadOnlyDialog(String key, String text) {
        msg = bundleAccessor.getMessage(key, text);
        msg += " <a href=\"https://support.example/redirect/sales/\">" +
                bundleAccessor.getMessage("licenseObchOddeleniLink", "obchodní oddělení") + "</a> ";
        msg += bundleAccessor.getMessage("licenseAFB", "Example Software.");
        title = bundleAccessor.getMessage("licenseRentToExpiredTitle", "Uplynutí doby pronájmu licence");
    }
}
