package cz.talretro.server.doplnek;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON answer of an integrator's endpoint: whether the call succeeded and, when not, the error
 * for the user and the technical detail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IntegrationResponse {

    /**
     * Stays false when the JSON has no success field, so a reply without it counts as a failure.
     */
    private boolean success;
    private String error;
    private String technicalError;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getTechnicalError() {
        return technicalError;
    }

    public void setTechnicalError(String technicalError) {
        this.technicalError = technicalError;
    }
}
