/*
 * Code list of control-statement VAT breakdown rows in table uclenkonvykdph: a unique code exposed
 * through WSKodable, plus a name. Neither has a setter.
 */
package cz.talretro.vo.ucto;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Cleneni kontrolniho hlaseni DPH: kod a nazev.
 */
@Entity
@Table(name = "uclenkonvykdph")
@AttributeOverride(name = "id", column = @Column(name = "idclenkonvykdph"))
public class ClenKonVykDph extends WSAbstractValueObject implements WSKodable {

    @Column(name = "kod", unique = true)
    private String kod;

    /**
     * May be null; getNazev returns it with no fallback to the code.
     */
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
