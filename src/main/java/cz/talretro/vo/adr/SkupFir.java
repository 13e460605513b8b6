/*
 * Maps a company group of the address book to table askupfir. Its code is exposed through
 * WSKodable, and the class has getters only.
 */
package cz.talretro.vo.adr;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Skupina firem adresare: kod a nazev.
 */
@Entity
@Table(name = "askupfir")
@AttributeOverride(name = "id", column = @Column(name = "idskupfir"))
public class SkupFir extends WSAbstractValueObject implements WSKodable {

    /**
     * unique = true only adds a unique constraint when Hibernate generates the schema. It adds no
     * check in Java.
     */
    @Column(name = "kod", unique = true)
    private String kod;

    @Column(name = "nazev")
    private String nazev;

    @Override
    public String getKod() {
        return kod;
    }

    public String getNazev() {
        return nazev;
    }
}
