package cz.talretro.api;

/** Answer with the status of an addon as the server keeps it: the status and its message. */
public class AddonFlexiStatusResponse {

    /**
     * Until the setters run, success is false and the status and its message are null. An
     * untouched response therefore reports failure.
     */
    private boolean success;
    private String status;
    private String statusMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
