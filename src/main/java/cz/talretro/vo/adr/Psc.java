/*
 * Maps a postal code and its post office name to table apsc. The code is exposed through WSKodable
 * so the record can be looked up by it. Both values are read-only here and are filled by Hibernate
 * from the kod and nazev columns.
 */
package cz.talretro.vo.adr;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Postovni smerovaci cislo (kod) a nazev posty: kod a nazev.
 */
@Entity
@Table(name = "apsc")
@AttributeOverride(name = "id", column = @Column(name = "idpsc"))
public class Psc extends WSAbstractValueObject implements WSKodable {

    @Column(name = "kod")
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
