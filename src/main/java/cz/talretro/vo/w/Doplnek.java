package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Doplnek (addon) firmy: adresy jeho zivotniho cyklu, stav a API uzivatel.
 */
@Entity
@Table(name = "wdoplnek")
@AttributeOverride(name = "id", column = @Column(name = "iddoplnek"))
public class Doplnek extends WSAbstractValueObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idintegrace")
    private Integrace integrace;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idapiuser")
    private Uzivatel apiUser;

    /** Stav doplnku ({@code statusDoplnku.*}). */
    @Column(name = "statusk")
    private String statusK;

    @Column(name = "statusmessage", length = 2000)
    private String statusMessage;

    @Column(name = "activateurl", length = 2000)
    private String activateUrl;

    @Column(name = "deactivateurl", length = 2000)
    private String deactivateUrl;

    @Column(name = "configurl", length = 2000)
    private String configUrl;

    @Column(name = "pauseurl", length = 2000)
    private String pauseUrl;

    @Column(name = "unpauseurl", length = 2000)
    private String unpauseUrl;

    @Column(name = "statusurl", length = 2000)
    private String statusUrl;

    public Integrace getIntegrace() {
        return integrace;
    }

    public Uzivatel getApiUser() {
        return apiUser;
    }

    public void setApiUser(Uzivatel apiUser) {
        this.apiUser = apiUser;
    }

    public String getStatusK() {
        return statusK;
    }

    public void setStatusK(String statusK) {
        this.statusK = statusK;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getActivateUrl() {
        return activateUrl;
    }

    public String getDeactivateUrl() {
        return deactivateUrl;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public String getPauseUrl() {
        return pauseUrl;
    }

    public String getUnpauseUrl() {
        return unpauseUrl;
    }

    public String getStatusUrl() {
        return statusUrl;
    }
}
