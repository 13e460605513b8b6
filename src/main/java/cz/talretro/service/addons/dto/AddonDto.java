/*
 * Holds one addon as read from the store's JSON: ids, name, a kind string and six URL templates.
 * Jackson fills them through the setters when AddonStoreServiceImpl maps a response, and
 * properties missing from the JSON stay null.
 */
package cz.talretro.service.addons.dto;

/**
 * Addon as the addon store describes it: its partner, kind and the URL templates of its life
 * cycle.
 */
public class AddonDto {

    private Integer id;
    private Integer partnerId;
    private String name;
    /**
     * Kept as a raw string so that unknown kinds still parse; getKindEnum interprets it.
     */
    private String kind;
    private String activateUrl;
    private String deactivateUrl;
    private String configUrl;
    private String pauseUrl;
    private String unpauseUrl;
    private String statusUrl;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(Integer partnerId) {
        this.partnerId = partnerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * @return the kind, or null when the store gives none or one this server does not know
     */
    public AddonDtoKind getKindEnum() {
        // Compares case-insensitively with each constant, so kind "link" gives LINK. A null or
        // unrecognised kind matches nothing and yields null.
        for (AddonDtoKind k : AddonDtoKind.values()) {
            if (k.name().equalsIgnoreCase(kind)) {
                return k;
            }
        }
        return null;
    }

    public String getActivateUrl() {
        return activateUrl;
    }

    public void setActivateUrl(String activateUrl) {
        this.activateUrl = activateUrl;
    }

    public String getDeactivateUrl() {
        return deactivateUrl;
    }

    public void setDeactivateUrl(String deactivateUrl) {
        this.deactivateUrl = deactivateUrl;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    public String getPauseUrl() {
        return pauseUrl;
    }

    public void setPauseUrl(String pauseUrl) {
        this.pauseUrl = pauseUrl;
    }

    public String getUnpauseUrl() {
        return unpauseUrl;
    }

    public void setUnpauseUrl(String unpauseUrl) {
        this.unpauseUrl = unpauseUrl;
    }

    public String getStatusUrl() {
        return statusUrl;
    }

    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }
}
