/*
 * JPA entity for table wxslt, with the id in column idxslt, storing a unique code and an XSLT
 * stylesheet as text; both are read through getters only, and getKod fulfils WSKodable.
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
 * Uzivatelska transformace XSLT pro import a export.
 */
@Entity
@Table(name = "wxslt")
@AttributeOverride(name = "id", column = @Column(name = "idxslt"))
public class Xslt extends WSAbstractValueObject implements WSKodable {

    @Column(name = "kod", unique = true)
    private String kod;

    /**
     * Hibernate's TextType maps the stylesheet to a long text column rather than a length-limited
     * varchar.
     */
    @Type(type = "org.hibernate.type.TextType")
    @Column(name = "transformace")
    private String transformace;

    @Override
    public String getKod() {
        return kod;
    }

    public String getTransformace() {
        return transformace;
    }
}
