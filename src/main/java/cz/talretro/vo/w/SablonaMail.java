/*
 * JPA entity for table wsablonamail, with the id in column idsablonamail, holding a unique
 * template code, a subject and a body text. All three are read through getters only, and getKod
 * fulfils WSKodable.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Sablona e-mailu.
 */
@Entity
@Table(name = "wsablonamail")
@AttributeOverride(name = "id", column = @Column(name = "idsablonamail"))
public class SablonaMail extends WSAbstractValueObject implements WSKodable {

    @Column(name = "kod", unique = true)
    private String kod;

    @Column(name = "predmet")
    private String predmet;

    @Column(name = "text")
    private String text;

    @Override
    public String getKod() {
        return kod;
    }

    public String getPredmet() {
        return predmet;
    }

    public String getText() {
        return text;
    }
}
