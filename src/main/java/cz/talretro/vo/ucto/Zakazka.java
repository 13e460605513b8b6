/*
 * Job code list in uzakazka, keyed by idzakazka, used to break down accounting entries. It maps
 * only a unique code exposed through WSKodable and has no setters.
 */
package cz.talretro.vo.ucto;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Zakazka pro cleneni ucetnich pohybu.
 */
@Entity
@Table(name = "uzakazka")
@AttributeOverride(name = "id", column = @Column(name = "idzakazka"))
public class Zakazka extends WSAbstractValueObject implements WSKodable {

    /**
     * A column-level unique constraint, so two jobs cannot share a code.
     */
    @Column(name = "kod", unique = true)
    private String kod;

    @Override
    public String getKod() {
        return kod;
    }
}
