/*
 * JPA entity in table wfiltr for a saved filter of an evidence. It holds a unique code and the WQL
 * condition text, both read-only.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * Ulozeny filtr evidence.
 */
@Entity
@Table(name = "wfiltr")
@AttributeOverride(name = "id", column = @Column(name = "idfiltr"))
public class Filtr extends WSAbstractValueObject implements WSKodable {

    /**
     * Unique code returned by getKod. The database rejects a second row with the same value.
     */
    @Column(name = "kod", unique = true)
    private String kod;

    /** Podminka filtru (WQL). */
    @Type(type = "org.hibernate.type.TextType")
    @Column(name = "obsahfiltru")
    private String obsahFiltru;

    @Override
    public String getKod() {
        return kod;
    }

    /**
     * Returns the condition as stored. Its TextType mapping lets it be longer than an ordinary
     * string column.
     */
    public String getObsahFiltru() {
        return obsahFiltru;
    }
}
