package cz.talretro.vo.mzdy;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Hlavicka osoby v mzdach s jejim kodem (osobnim cislem).
 */
@Entity
@Table(name = "mosobahlav")
@AttributeOverride(name = "id", column = @Column(name = "idosobahlav"))
public class OsobaHlav extends WSAbstractValueObject implements WSKodable {

    /** Osobni cislo. */
    @Column(name = "kod")
    private String kod;

    @Override
    public String getKod() {
        return kod;
    }

    /**
     * @return kod osoby
     */
    @Override
    public String toString() {
        // Returns the code itself, so a header without a code yields null, and string
        // concatenation prints it as "null".
        return kod;
    }
}
