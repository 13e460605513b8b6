/*
 * JPA entity for a firm in table aadresar, with its id mapped to column idadresar and a unique
 * code exposed through WSKodable. It has three collections: contacts owned by Kontakt.firma, price
 * levels through join table aadresarcenhlad, and reservations joined read-only on idfirma. Only
 * name and email have setters here.
 */
package cz.talretro.vo.adr;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;
import cz.talretro.vo.cen.CenHlad;
import cz.talretro.vo.skl.Rezervace;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Firma adresare s kontakty, cenovymi hladinami a rezervacemi.
 */
@Entity
@Table(name = "aadresar")
@AttributeOverride(name = "id", column = @Column(name = "idadresar"))
public class Adresar extends WSAbstractValueObject implements WSKodable {

    /**
     * The unique constraint applies only where the schema is generated from these mappings.
     */
    @Column(name = "kod", unique = true)
    private String kod;

    @Column(name = "nazev")
    private String nazev;

    @Column(name = "ic")
    private String ic;

    @Column(name = "email")
    private String email;

    /** DIC (danove identifikacni cislo) s kodem statu, napr. {@code DE123456789}. */
    @Column(name = "dic")
    private String dic;

    /** Stat sidla firmy. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idstat")
    private Stat stat;

    /** Odberatel prijima elektronicke faktury jen ve formatu ISDOC verze 5. */
    @Column(name = "isdoc5", nullable = false)
    private boolean isdoc5;

    /**
     * Kontakt's firma field owns this side, so changing this set alone writes nothing.
     */
    @OneToMany(mappedBy = "firma")
    private Set<Kontakt> kontakty = new HashSet<>();

    @ManyToMany
    @JoinTable(name = "aadresarcenhlad", joinColumns = @JoinColumn(name = "idfirma"), inverseJoinColumns = @JoinColumn(name = "idcenhlad"))
    private Set<CenHlad> cenHladiny = new HashSet<>();

    /**
     * The idfirma join column is neither inserted nor updated from this side, so the set is
     * read-only here.
     */
    @OneToMany
    @JoinColumn(name = "idfirma", insertable = false, updatable = false)
    private Set<Rezervace> rezervace = new HashSet<>();

    @Override
    public String getKod() {
        return kod;
    }

    public String getNazev() {
        return nazev;
    }

    public void setNazev(String nazev) {
        this.nazev = nazev;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIc() {
        return ic;
    }

    public Stat getStat() {
        return stat;
    }

    public boolean isIsdoc5() {
        return isdoc5;
    }

    public String getEmail() {
        return email;
    }

    public Set<Kontakt> getKontakty() {
        return kontakty;
    }

    public Set<CenHlad> getCenHladiny() {
        return cenHladiny;
    }

    public Set<Rezervace> getRezervace() {
        return rezervace;
    }
}
