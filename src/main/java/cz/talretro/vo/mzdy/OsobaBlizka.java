/*
 * Maps a row of mosobablizka, with its id column renamed to idosobablizka, to a code and a name;
 * it exposes only getters and serves as a WSKodable code-list entry.
 */
package cz.talretro.vo.mzdy;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Osoba blizka zamestnanci: kod a nazev.
 */
@Entity
@Table(name = "mosobablizka")
@AttributeOverride(name = "id", column = @Column(name = "idosobablizka"))
public class OsobaBlizka extends WSAbstractValueObject implements WSKodable {

    /**
     * The mapping declares kod unique, so getKod can serve as the WSKodable key for this code
     * list.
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
