/*
 * JPA entity for table wucel, with the id in column iducel, holding a unique code and a name; both
 * are read through getters only, and getKod fulfils WSKodable.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Ucel zpracovani osobnich udaju (GDPR): kod a nazev.
 */
@Entity
@Table(name = "wucel")
@AttributeOverride(name = "id", column = @Column(name = "iducel"))
public class Ucel extends WSAbstractValueObject implements WSKodable {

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
