/*
 * JPA entity for an automation in table wautomation. It is read through getters, and only
 * serverUrl can be set.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Automatizace: kod, nazev, zda je aktivni, a adresa serveru, jehoz API firmy vola.
 */
@Entity
@Table(name = "wautomation")
@AttributeOverride(name = "id", column = @Column(name = "idautomation"))
public class Automation extends WSAbstractValueObject implements WSKodable {

    /**
     * Unique code returned by getKod for WSKodable. The database rejects a second row with the
     * same value.
     */
    @Column(name = "kod", unique = true)
    private String kod;

    @Column(name = "nazev")
    private String nazev;

    /**
     * A primitive boolean with nullable = false. It is false on a newly built object, so a new
     * automation is inactive until this is stored as true.
     */
    @Column(name = "active", nullable = false)
    private boolean active;

    @Column(name = "serverurl")
    private String serverUrl;

    @Override
    public String getKod() {
        return kod;
    }

    public String getNazev() {
        return nazev;
    }

    public boolean isActive() {
        return active;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
