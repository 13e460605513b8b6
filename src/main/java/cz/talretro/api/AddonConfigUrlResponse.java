package cz.talretro.api;

/** Answer to the configuration of an addon: whether it succeeded and the URL of its configuration page. */
public class AddonConfigUrlResponse {

    /**
     * Until the setters run, success is false and the URL is null, so an untouched response
     * reports failure.
     */
    private boolean success;
    private String url;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
