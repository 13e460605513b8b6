package cz.talretro.api.doplnek;

/**
 * Hlaseni doplnku, ze prestal fungovat, se zpravou o stavu.
 */
public class AddonBrokenRequest {

    private String statusMessage;

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * There is no check here, so any text, including null, is stored.
     */
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
