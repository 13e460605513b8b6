/*
 * JPA entity for table wuzivatel, with the id in column iduzivatel. It holds a required unique
 * login code, a title, first name, surname, e-mail, mobile number, a lazily loaded Role and four
 * boolean flags. Accessors are plain field reads and writes, except getTitulJmenoPrijmeni, which
 * builds a display name from the title and both name parts. The title has no accessor of its own.
 * All four flag columns are not null, so an instance created in code stores false for each flag
 * until it is set.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Uzivatel firmy: kod (prihlasovaci jmeno uctu na centralnim serveru), jmeno, kontakty, role s
 * pristupovymi pravy a priznaky smazaneho a systemoveho uzivatele.
 */
@Entity
@Table(name = "wuzivatel")
@AttributeOverride(name = "id", column = @Column(name = "iduzivatel"))
public class Uzivatel extends WSAbstractValueObject implements WSKodable {

    @Column(name = "kod", nullable = false, unique = true)
    private String kod;

    @Column(name = "titul")
    private String titul;

    @Column(name = "jmeno")
    private String jmeno;

    @Column(name = "prijmeni")
    private String prijmeni;

    @Column(name = "email")
    private String email;

    @Column(name = "mobil")
    private String mobil;

    /**
     * Fetched lazily, so the role row is read only when it is first used; setRole replaces the
     * link stored in idrole.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idrole")
    private Role role;

    /** Smazany uzivatel se neprihlasi a v beznych seznamech neni. */
    @Column(name = "deleted", nullable = false)
    private boolean deleted;

    /** Systemovy uzivatel (napr. uzivatel doplnku pro API), ne clovek. */
    @Column(name = "systemuser", nullable = false)
    private boolean systemUser;

    /** Smi pridavat (a odebirat) uzivatele firmy. */
    @Column(name = "adduser", nullable = false)
    private boolean addUser;

    /** Smi volat REST API s API tokenem (priznak uzivatele centralniho serveru). */
    @Column(name = "apiaccess", columnDefinition = "boolean not null default false")
    private boolean apiAccess;

    @Override
    public String getKod() {
        return kod;
    }

    public void setKod(String kod) {
        this.kod = kod;
    }

    public String getJmeno() {
        return jmeno;
    }

    public String getPrijmeni() {
        return prijmeni;
    }

    public String getMobil() {
        return mobil;
    }

    public boolean isSystemUser() {
        return systemUser;
    }

    public void setJmeno(String jmeno) {
        this.jmeno = jmeno;
    }

    public void setPrijmeni(String prijmeni) {
        this.prijmeni = prijmeni;
    }

    /**
     * @return titul, jmeno a prijmeni oddelene mezerou; prazdne casti se vynechaji
     */
    public String getTitulJmenoPrijmeni() {
        // Joins the non-blank parts in the order title, first name, surname, trimming each one;
        // for example titul "Ing.", jmeno " X " and prijmeni null give "Ing. X", and if all three
        // are blank the result is an empty string.
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] {titul, jmeno, prijmeni}) {
            if (part != null && !part.trim().isEmpty()) {
                // The space goes before every written part except the first, so skipped parts
                // never leave a leading space or a double space.
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobil(String mobil) {
        this.mobil = mobil;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setSystemUser(boolean systemUser) {
        this.systemUser = systemUser;
    }

    public boolean isApiAccess() {
        return apiAccess;
    }

    public void setApiAccess(boolean apiAccess) {
        this.apiAccess = apiAccess;
    }

    public boolean isAddUser() {
        return addUser;
    }

    public void setAddUser(boolean addUser) {
        this.addUser = addUser;
    }
}
