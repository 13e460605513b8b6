/*
 * JPA entity for an add-on of the company. It links to the partner integration that offers it and
 * to the user it acts as through the API. It also keeps a status code with a message and six
 * lifecycle URLs (activate, deactivate, config, pause, unpause, status). Last, it holds the add-on
 * store id and the record it is installed for, given as an id plus a bean key. Every field has a
 * getter and a setter, so the object is filled and changed in place and saved through the
 * persistence context.
 */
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

    /**
     * Lazy, nullable link to the offering integration. The getter may return null or an
     * uninitialized proxy.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idintegrace")
    private Integrace integrace;

    /**
     * Lazy, nullable link to the user the add-on acts as through the API.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idapiuser")
    private Uzivatel apiUser;

    /** Stav doplnku ({@code statusDoplnku.*}). */
    @Column(name = "statusk")
    private String statusK;

    /**
     * Free text that goes with statusK. It fits up to 2000 characters in the generated column.
     */
    @Column(name = "statusmessage", length = 2000)
    private String statusMessage;

    /**
     * Each lifecycle URL column is sized at 2000 characters by this mapping.
     */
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

    /**
     * Takes a statusDoplnku.* code. Nothing in this class checks the value.
     */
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

    /** Id doplnku v obchode doplnku. */
    @Column(name = "addonstoreid")
    private Integer addonStoreId;

    /** Id zaznamu, ke kteremu je doplnek instalovan (napr. bankovni ucet). */
    @Column(name = "objectid")
    private Integer objectId;

    /** Klic beanu zaznamu {@link #getObjectId()}. */
    @Column(name = "objectbeankey")
    private String objectBeanKey;

    /**
     * Integer rather than int, so an unset store id reads as null instead of 0.
     */
    public Integer getAddonStoreId() {
        return addonStoreId;
    }

    public void setAddonStoreId(Integer addonStoreId) {
        this.addonStoreId = addonStoreId;
    }

    /**
     * Integer, so a missing record id reads as null rather than 0. Read it together with
     * getObjectBeanKey, since an id alone does not say which kind of record it is.
     */
    public Integer getObjectId() {
        return objectId;
    }

    /**
     * Set this together with setObjectBeanKey, so that the id and the bean key always describe the
     * same record.
     */
    public void setObjectId(Integer objectId) {
        this.objectId = objectId;
    }

    public String getObjectBeanKey() {
        return objectBeanKey;
    }

    public void setObjectBeanKey(String objectBeanKey) {
        this.objectBeanKey = objectBeanKey;
    }

    /**
     * Replaces only the link. The Integrace itself is not saved by this, because the mapping has
     * no cascade.
     */
    public void setIntegrace(Integrace integrace) {
        this.integrace = integrace;
    }

    public void setActivateUrl(String activateUrl) {
        this.activateUrl = activateUrl;
    }

    public void setDeactivateUrl(String deactivateUrl) {
        this.deactivateUrl = deactivateUrl;
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    public void setPauseUrl(String pauseUrl) {
        this.pauseUrl = pauseUrl;
    }

    public void setUnpauseUrl(String unpauseUrl) {
        this.unpauseUrl = unpauseUrl;
    }

    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }
}
