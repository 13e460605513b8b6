/*
 * A report rule in upricterozdilu that adds the value of one row to another row, tied to one
 * Sestava through a lazy link. The row codes are plain strings, so nothing in the mapping checks
 * that they exist in the report.
 */
package cz.talretro.vo.uses;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Pricteni rozdilu v sestave (formular 3109): hodnota radku {@code radekRozdilu} se pricte k radku
 * {@code radek}.
 */
@Entity
@Table(name = "upricterozdilu")
@AttributeOverride(name = "id", column = @Column(name = "idpricterozdilu"))
public class PricteniRozdilu extends WSAbstractValueObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idsestava")
    private Sestava sestava;

    @Column(name = "radek")
    private String radek;

    /**
     * Source row of the addition; for example, with radek "10" and radekRozdilu "20", the value of
     * row 20 is added to row 10.
     */
    @Column(name = "radekrozdilu")
    private String radekRozdilu;

    public Sestava getSestava() {
        return sestava;
    }

    public String getRadek() {
        return radek;
    }

    public String getRadekRozdilu() {
        return radekRozdilu;
    }
}
