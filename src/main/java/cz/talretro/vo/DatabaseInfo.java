package cz.talretro.vo;

/**
 * A company as the central server records it: the name of its database (which is also the
 * company id in URLs), its display name, its licence group and its state.
 */
public class DatabaseInfo {

    /**
     * State of a company database.
     */
    public enum Stav {
        /** The database is being created or restored and cannot be opened yet. */
        CREATING,
        /** The database is ready to use. */
        ESTABLISHED,
        /** The database is switched off by the administrator. */
        DISABLED
    }

    /**
     * The database name, also used as the company id in URLs.
     */
    private String dbNazev;
    private String nazev;
    /**
     * A Boolean, so null is possible when the flag was never set.
     */
    private Boolean show;
    private OpaqueId licenseGroup;
    /**
     * Null until set; only ESTABLISHED means the database can be opened.
     */
    private Stav stavEnum;
    private boolean watchingChanges;

    public String getDbNazev() {
        return dbNazev;
    }

    public void setDbNazev(String dbNazev) {
        this.dbNazev = dbNazev;
    }

    public String getNazev() {
        return nazev;
    }

    public void setNazev(String nazev) {
        this.nazev = nazev;
    }

    /**
     * @return whether the company is offered in the company list
     */
    public Boolean getShow() {
        return show;
    }

    public void setShow(Boolean show) {
        this.show = show;
    }

    public OpaqueId getLicenseGroup() {
        return licenseGroup;
    }

    public void setLicenseGroup(OpaqueId licenseGroup) {
        this.licenseGroup = licenseGroup;
    }

    public Stav getStavEnum() {
        return stavEnum;
    }

    public void setStavEnum(Stav stavEnum) {
        this.stavEnum = stavEnum;
    }

    /**
     * @return whether the database is ready to use
     */
    public boolean isEstablished() {
        // A null state counts as not established.
        return stavEnum == Stav.ESTABLISHED;
    }

    /**
     * @return whether data changes of the company are recorded (changes API)
     */
    public boolean isWatchingChanges() {
        return watchingChanges;
    }

    public void setWatchingChanges(boolean watchingChanges) {
        this.watchingChanges = watchingChanges;
    }

    @Override
    public String toString() {
        // Gives the database name, so logs and URLs show the company id.
        return dbNazev;
    }
}
