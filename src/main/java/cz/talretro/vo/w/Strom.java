/*
 * JPA entity for table wstrom, with the id in column idstrom, describing a category tree by its
 * code, name, the table whose records it sorts, and a primary flag. Only the code can be read back
 * here; the other fields have setters but no getters.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Strom kategorii zaznamu jedne tabulky (napr. ceniku); primarni strom tabulky je jen jeden.
 */
@Entity
@Table(name = "wstrom")
@AttributeOverride(name = "id", column = @Column(name = "idstrom"))
public class Strom extends WSAbstractValueObject implements WSKodable {

    /**
     * Required, but unlike the other coded entities in this package it carries no unique
     * constraint.
     */
    @Column(name = "kod", nullable = false)
    private String kod;

    @Column(name = "nazev")
    private String nazev;

    /** Tabulka, jejiz zaznamy strom tridi. */
    @Column(name = "tabulka", nullable = false)
    private String tabulka;

    /**
     * Primitive and not nullable, so a new tree is stored as non-primary until setPrimarni(true)
     * is called.
     */
    @Column(name = "primarni", nullable = false)
    private boolean primarni;

    @Override
    public String getKod() {
        return kod;
    }

    public void setKod(String kod) {
        this.kod = kod;
    }

    public void setNazev(String nazev) {
        this.nazev = nazev;
    }

    public void setTabulka(String tabulka) {
        this.tabulka = tabulka;
    }

    public void setPrimarni(boolean primarni) {
        this.primarni = primarni;
    }
}
