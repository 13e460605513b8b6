/*
 * Maps a contact person of an address-book company to table akontakt. It holds name parts, e-mail,
 * an optional login name with a password hash, and a blocked flag with its reason.
 * getEmailForSending joins the name parts and the e-mail into one sending address.
 */
package cz.talretro.vo.adr;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Kontaktni osoba firmy; muze mit prihlasovaci udaje (jmeno a hash hesla) a muze byt blokovana.
 */
@Entity
@Table(name = "akontakt")
@AttributeOverride(name = "id", column = @Column(name = "idkontakt"))
public class Kontakt extends WSAbstractValueObject {

    /**
     * Loaded lazily, so reading the company needs an open Hibernate session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idfirma")
    private Adresar firma;

    @Column(name = "primarni", nullable = false)
    private boolean primarni;

    @Column(name = "jmeno")
    private String jmeno;

    @Column(name = "prijmeni")
    private String prijmeni;

    @Column(name = "email")
    private String email;

    @Column(name = "username")
    private String username;

    /** Hash hesla. */
    @Column(name = "password")
    private String password;

    @Column(name = "blocked", nullable = false)
    private boolean blocked;

    /** Duvod blokovani. */
    @Column(name = "blockedtext")
    private String blockedText;

    public Adresar getFirma() {
        return firma;
    }

    public boolean isPrimarni() {
        return primarni;
    }

    public String getJmeno() {
        return jmeno;
    }

    public String getPrijmeni() {
        return prijmeni;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public String getBlockedText() {
        return blockedText;
    }

    /**
     * @return adresa pro odeslani: jmeno a prijmeni a e-mail ve tvaru {@code Jmeno Prijmeni <email>},
     *         bez jmena jen e-mail
     */
    public String getEmailForSending() {
        // Each part is null-safe and trimmed before the join, and the result is trimmed again. For
        // jmeno " Jan " and a null prijmeni, "Jan" + " " + "" gives "Jan " and then "Jan". If both
        // parts are null, " " trims to an empty string.
        String name = ((jmeno == null ? "" : jmeno.trim()) + " " + (prijmeni == null ? "" : prijmeni.trim())).trim();
        // An empty name returns just the e-mail. Otherwise the result looks like "Jan Novak
        // <email>". A null e-mail is returned as null in the first case and appears as the text
        // "null" in the second.
        return name.isEmpty() ? email : name + " <" + email + ">";
    }
}
