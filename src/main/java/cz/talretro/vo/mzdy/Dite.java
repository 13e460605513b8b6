/*
 * Maps a row of the mdite table, with its id column renamed to iddite, to a code and a name; it
 * exposes only getters and serves as a WSKodable code-list entry.
 */
package cz.talretro.vo.mzdy;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Dite zamestnance: kod a nazev.
 */
@Entity
@Table(name = "mdite")
@AttributeOverride(name = "id", column = @Column(name = "iddite"))
public class Dite extends WSAbstractValueObject implements WSKodable {

    /**
     * The mapping declares kod unique, so it can act as the lookup key that getKod supplies to
     * WSKodable.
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
