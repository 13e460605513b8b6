package cz.talretro.util;

import java.io.File;

/**
 * Umisteni uzivatelskych nastaveni aplikace.
 */
public final class WSUserSettingsHome {

    private WSUserSettingsHome() {
    }

    /**
     * @return adresar {@code .talretro} v domovskem adresari uzivatele, pod kterym server bezi
     */
    public static String getDefaultConfigurationDirectory() {
        return new File(System.getProperty("user.home"), ".talretro").getPath();
    }
}
