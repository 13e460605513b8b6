package cz.talretro.system;

import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;

/**
 * Procesy serveru, ktere ve firme pracuji na pozadi pod vlastnim systemovym uzivatelem
 * centralniho serveru. Jmena zacinaji znakem {@code $}, ktery jmeno skutecneho uzivatele obsahovat
 * nesmi, takze se s nim nepotkaji.
 */
public enum FlexiBeeDaemons {

    /** Planovane automatizace. */
    AUTOMATION("$automation", "Automatizace"),
    /** Sledovani zmen dat a odesilani web hooku. */
    WEBHOOKS("$webhooks", "Web hooky");

    private final String username;
    private final String title;

    /**
     * Usernames start with '$', which a real user's login may not contain, so a process user never
     * clashes with a person.
     */
    FlexiBeeDaemons(String username, String title) {
        this.username = username;
        this.title = title;
    }

    /**
     * @return prihlasovaci jmeno systemoveho uzivatele procesu
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param licenseGroup skupina licence, do ktere uzivatel patri
     * @return novy systemovy uzivatel procesu (bez pristupu k API, neblokovany)
     */
    public UserInfo createUserInfo(OpaqueId licenseGroup) {
        // Only username, given name, license group and the system flag are set; everything else
        // keeps UserInfo's defaults.
        UserInfo userInfo = new UserInfo();
        userInfo.setUsername(username);
        userInfo.setGivenName(title);
        userInfo.setLicenseGroup(licenseGroup);
        userInfo.setSystemUser(true);
        return userInfo;
    }
}
