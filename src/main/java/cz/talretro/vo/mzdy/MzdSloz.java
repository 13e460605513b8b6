/*
 * Maps a wage component row of mmzdsloz, with its id column renamed to idmzdsloz, to a code and a
 * name; it exposes only getters and serves as a WSKodable code-list entry.
 */
package cz.talretro.vo.mzdy;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Mzdova slozka: kod a nazev.
 */
@Entity
@Table(name = "mmzdsloz")
@AttributeOverride(name = "id", column = @Column(name = "idmzdsloz"))
public class MzdSloz extends WSAbstractValueObject implements WSKodable {

    /**
     * The mapping declares kod unique, so one code identifies one wage component, and getKod
     * returns it as the WSKodable key.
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
