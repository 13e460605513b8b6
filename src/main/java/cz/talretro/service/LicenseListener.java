package cz.talretro.service;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

/**
 * Prijemce hlaseni kontroly licence: chyby licence, nova verze, konec pronajmu, blokovany
 * uzivatel a licence jen pro cteni. Posledni zpravu a jeji titulek vraci {@link #getMessage()}
 * a {@link #getWarningTitle()}.
 */
public interface LicenseListener {

    /**
     * Returns whether the license was updated. It may fail with I/O, security provider or server
     * errors.
     */
    boolean updateLicense(File licFile, boolean ask, String url, String message)
            throws IOException, NoSuchAlgorithmException, KeyManagementException, WSServerException;

    /**
     * The license helper is passed along with the error message.
     */
    void errorOccured(String message, LicenseHelper licenseHelper);

    void showNewVersionDialog(boolean showNewVersionDialog, String version, String url, String message, String longMessage);

    void showLicenseRentToExpiredDialog(String key, String text, Object... params);

    /**
     * Blocking may be refused with a WSBusinessException.
     */
    void blockUser(String causeKey, String cause, Calendar date, Object... params) throws WSBusinessException;

    boolean isUserBlocked();

    void setLicenseROUpdated(boolean licenseUpdated);

    void showLicenseReadOnlyDialog(String key, String text);

    String getMessage();

    String getWarningTitle();
}
