/*
 * JPA entity in table wcustombutton for a button of an evidence. It holds a unique code, the
 * evidence key and the URL it opens, all read-only.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Uzivatelske tlacitko evidence, ktere otevira odkaz.
 */
@Entity
@Table(name = "wcustombutton")
@AttributeOverride(name = "id", column = @Column(name = "idcustombutton"))
public class CustomButton extends WSAbstractValueObject implements WSKodable {

    @Column(name = "kod", unique = true)
    private String kod;

    @Column(name = "evidence")
    private String evidence;

    /**
     * length 2000 sizes the generated column, so long URLs fit up to that many characters.
     */
    @Column(name = "url", length = 2000)
    private String url;

    @Override
    public String getKod() {
        return kod;
    }

    public String getEvidence() {
        return evidence;
    }

    public String getUrl() {
        return url;
    }
}
