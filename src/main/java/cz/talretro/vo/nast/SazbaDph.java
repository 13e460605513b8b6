/*
 * Maps a VAT rate row of usazbadph: a rate-type code, the rate in percent and the last day it
 * applies. The type code has no uniqueness, so one type can have rows for successive periods, and
 * the open-ended row has a null end date.
 */
package cz.talretro.vo.nast;

import cz.talretro.vo.WSAbstractValueObject;

import java.util.Calendar;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Sazba DPH daneho typu s dnem, do kdy plati.
 */
@Entity
@Table(name = "usazbadph")
@AttributeOverride(name = "id", column = @Column(name = "idsazbadph"))
public class SazbaDph extends WSAbstractValueObject {

    @Column(name = "typszbdphk")
    private String typSzbDphK;

    /** Sazba v procentech. */
    @Column(name = "szbdph", nullable = false)
    private double szbDph;

    /** Posledni den platnosti; {@code null} = plati dosud. */
    @Temporal(TemporalType.DATE)
    @Column(name = "platido")
    private Calendar platiDoData;

    public String getTypSzbDphK() {
        return typSzbDphK;
    }

    /**
     * The value is a percentage, so callers divide it by 100: a rate of 21.0 on a base of 1000
     * gives 210 in tax.
     */
    public double getSzbDph() {
        return szbDph;
    }

    public Calendar getPlatiDoData() {
        return platiDoData;
    }
}
