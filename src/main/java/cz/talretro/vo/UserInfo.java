package cz.talretro.vo;

import cz.talretro.api.NamedUserType;

import java.util.Date;

/**
 * Uzivatel centralniho serveru: prihlasovaci jmeno, skupina licence, kontaktni udaje a opravneni
 * platna pro vsechny firmy.
 */
public class UserInfo {

    /**
     * Login name; toString shows only this.
     */
    private String username;
    /**
     * Compared by value through OpaqueId.equals.
     */
    private OpaqueId licenseGroup;
    /**
     * Null means the standard user role is used.
     */
    private String defaultRole;
    private String givenName;
    private String familyName;
    private String email;
    private String mobile;
    /**
     * The boolean flags default to false: no system user, not blocked, no server-wide rights, no
     * API access.
     */
    private boolean systemUser;
    private boolean blocked;
    private boolean manageAll;
    private boolean apiAccessEnabled;
    /**
     * NORMAL unless set; the setter accepts null.
     */
    private NamedUserType userType = NamedUserType.NORMAL;
    /**
     * Null until the user's first login.
     */
    private Date lastLoginDate;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public OpaqueId getLicenseGroup() {
        return licenseGroup;
    }

    public void setLicenseGroup(OpaqueId licenseGroup) {
        this.licenseGroup = licenseGroup;
    }

    /**
     * @return kod role, kterou uzivatel dostane ve firme, kdyz se mu role nezada; {@code null} =
     *         standardni uzivatelska role
     */
    public String getDefaultRole() {
        return defaultRole;
    }

    public void setDefaultRole(String defaultRole) {
        this.defaultRole = defaultRole;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * @return true pro technickeho uzivatele serveru (napr. demona), ktery se neprihlasuje
     */
    public boolean isSystemUser() {
        // A system user does not log in, so there is no login date for it.
        return systemUser;
    }

    public void setSystemUser(boolean systemUser) {
        this.systemUser = systemUser;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * @return true, kdyz uzivatel smi spravovat vsechny firmy a uzivatele serveru
     */
    public boolean isManageAll() {
        // Grants rights over all companies and users of the server, not over just one company.
        return manageAll;
    }

    public void setManageAll(boolean manageAll) {
        this.manageAll = manageAll;
    }

    public boolean isApiAccessEnabled() {
        return apiAccessEnabled;
    }

    public void setApiAccessEnabled(boolean apiAccessEnabled) {
        this.apiAccessEnabled = apiAccessEnabled;
    }

    public NamedUserType getUserType() {
        return userType;
    }

    public void setUserType(NamedUserType userType) {
        this.userType = userType;
    }

    /**
     * @return cas posledniho prihlaseni, nebo {@code null}, kdyz se uzivatel jeste neprihlasil
     */
    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(Date lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    @Override
    public String toString() {
        // Shows only the username, leaving contact details out of logs.
        return "UserInfo[" + username + "]";
    }
}
