/*
 * Maps one stock-taking from table sinventura, with its key in column idinventura, and exposes
 * only the day it started.
 */
package cz.talretro.vo.skl;

import cz.talretro.vo.WSAbstractValueObject;

import java.util.Calendar;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Inventura skladu s datem zahajeni.
 */
@Entity
@Table(name = "sinventura")
@AttributeOverride(name = "id", column = @Column(name = "idinventura"))
public class Inventura extends WSAbstractValueObject {

    /**
     * TemporalType.DATE stores only the day, so any time of day set on the Calendar is lost when
     * the row is saved.
     */
    @Temporal(TemporalType.DATE)
    @Column(name = "datzahaj")
    private Calendar datZahaj;

    public Calendar getDatZahaj() {
        return datZahaj;
    }
}
