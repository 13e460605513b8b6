package cz.talretro.api;

/**
 * Popis evidence pro uživatele: ikona, název a popis formuláře.
 */
public class EvidenceInfo {

    private final String icon;
    private final String title;
    private final String description;

    /**
     * All fields are final Strings, so an instance cannot change after construction.
     */
    public EvidenceInfo(String icon, String title, String description) {
        this.icon = icon;
        this.title = title;
        this.description = description;
    }

    /**
     * CSS třídy ikony, např. {@code "icon icon-adresar"}; null bez ikony.
     */
    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
