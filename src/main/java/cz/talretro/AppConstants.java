/*
 * Static accessors return fixed texts naming the application, its vendor, support web and sales
 * phone. The private constructor prevents instances.
 */
package cz.talretro;

/**
 * Udaje o aplikaci a jejim vyrobci.
 */
public final class AppConstants {

    private AppConstants() {
    }

    public static String getApplicationTitle() {
        return "TalreTro";
    }

    public static String getCompanyName() {
        return "Example Software";
    }

    public static String getApplicationWeb() {
        return "https://support.example/";
    }

    public static String getSalesPhoneNumber() {
        return "+420 000 000 000";
    }
}
