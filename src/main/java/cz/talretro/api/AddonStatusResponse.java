package cz.talretro.api;

/** Answer to a status query of an addon: whether it succeeded and the URL of the status. */
public class AddonStatusResponse {

    /**
     * Until the setters run, success is false and the status URL is null, so an untouched response
     * reports failure.
     */
    private boolean success;
    private String statusUrl;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getStatusUrl() {
        return statusUrl;
    }

    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }
}
