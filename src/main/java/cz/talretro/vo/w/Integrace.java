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

    @Column(name = "registerurl", length = 2000)
    private String registerUrl;

    /** Stav integrace ({@code statusIntegrace.*}). */
    @Column(name = "statusk")
    private String statusK;

    public String getRegisterUrl() {
        return registerUrl;
    }

    public String getStatusK() {
        return statusK;
    }

    public void setStatusK(String statusK) {
        this.statusK = statusK;
    }
}
