/*
 * JPA entity for a partner integration that offers add-ons, and Doplnek.integrace points to it. It
 * holds the register URL, a status code, the partner id in the add-on store and this integration's
 * part of a shared secret. Every field has a getter and a setter, so changes are made in place.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Integrace partnera, ktery nabizi doplnky.
 */
@Entity
@Table(name = "wintegrace")
@AttributeOverride(name = "id", column = @Column(name = "idintegrace"))
public class Integrace extends WSAbstractValueObject {

    /**
     * Sized at 2000 characters in the generated column, like the Doplnek lifecycle URLs.
     */
    @Column(name = "registerurl", length = 2000)
    private String registerUrl;

    /** Stav integrace ({@code statusIntegrace.*}). */
    @Column(name = "statusk")
    private String statusK;

    /** Id partnera v obchode doplnku. */
    @Column(name = "partnerid")
    private Integer partnerId;

    /** Cast sdileneho tajemstvi, kterou zna jen tato integrace (druhou cast dava server). */
    @Column(name = "authtokenpart")
    private String authTokenPart;

    /**
     * Integer, so an unset partner id reads as null, not 0.
     */
    public Integer getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(Integer partnerId) {
        this.partnerId = partnerId;
    }

    public String getAuthTokenPart() {
        return authTokenPart;
    }

    public void setAuthTokenPart(String authTokenPart) {
        this.authTokenPart = authTokenPart;
    }

    public void setRegisterUrl(String registerUrl) {
        this.registerUrl = registerUrl;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    public String getStatusK() {
        return statusK;
    }

    /**
     * Takes a statusIntegrace.* code. Nothing in this class checks the value.
     */
    public void setStatusK(String statusK) {
        this.statusK = statusK;
    }
}
