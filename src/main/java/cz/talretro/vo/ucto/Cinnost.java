/*
 * Activity code list in table ucinnost, keyed by idcinnost, whose only data is a unique code
 * returned through WSKodable.
 */
package cz.talretro.vo.ucto;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Cinnost pro cleneni ucetnich pohybu.
 */
@Entity
@Table(name = "ucinnost")
@AttributeOverride(name = "id", column = @Column(name = "idcinnost"))
public class Cinnost extends WSAbstractValueObject implements WSKodable {

    /**
     * unique = true adds a unique constraint when the schema is generated from the mappings.
     */
    @Column(name = "kod", unique = true)
    private String kod;

    @Override
    public String getKod() {
        return kod;
    }
}
