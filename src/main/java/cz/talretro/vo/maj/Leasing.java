package cz.talretro.vo.maj;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import java.util.Calendar;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Leasingova smlouva: doba leasingu a den, do ktereho jsou vygenerovane jeji zavazky (splatky).
 */
@Entity
@Table(name = "mleasing")
@AttributeOverride(name = "id", column = @Column(name = "idleasing"))
public class Leasing extends WSAbstractValueObject implements WSKodable {

    /**
     * Unique, so two leases cannot share a code.
     */
    @Column(name = "kod", unique = true)
    private String kod;

    @Temporal(TemporalType.DATE)
    @Column(name = "platiod")
    private Calendar platiOd;

    /** Konec leasingu; {@code null} = na dobu neurcitou. */
    @Temporal(TemporalType.DATE)
    @Column(name = "platido")
    private Calendar platiDo;

    /** Zavazky jsou vygenerovane do tohoto dne; {@code null} = zadne. */
    @Temporal(TemporalType.DATE)
    @Column(name = "zavazkydo")
    private Calendar zavazkyDo;

    @Override
    public String getKod() {
        return kod;
    }

    public Calendar getPlatiOd() {
        return platiOd;
    }

    /**
     * Null means the lease is indefinite, so generation up to platiDo needs another end date.
     */
    public Calendar getPlatiDo() {
        return platiDo;
    }

    /**
     * DATE columns drop the time, so compare only the day part of the loaded Calendar.
     */
    public Calendar getZavazkyDo() {
        return zavazkyDo;
    }
}
