/*
 * Definition of an accounting report in usestava: a code, a type, the reported period and a
 * comparison period, each as a year and month from and to, the time of the last calculation and a
 * standard flag. Every period bound is a nullable Integer, so any of them may be empty. Only
 * datVypocet has a setter. PricteniRozdilu rows point to a report through their sestava link.
 */
package cz.talretro.vo.uses;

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
 * Ucetni sestava (napr. rozvaha, vysledovka): typ, obdobi sestavy a srovnavaci obdobi, cas
 * posledniho vypoctu a priznak standardni sestavy.
 */
@Entity
@Table(name = "usestava")
@AttributeOverride(name = "id", column = @Column(name = "idsestava"))
public class Sestava extends WSAbstractValueObject implements WSKodable {

    /**
     * No unique constraint in this mapping, unlike the code lists in the ucto package.
     */
    @Column(name = "kod")
    private String kod;

    /** Typ sestavy. */
    @Column(name = "typsesk")
    private String typSesK;

    /**
     * Nullable Integer, so an unset year is null, not 0, and unboxing it into an int without a
     * check throws NullPointerException.
     */
    @Column(name = "rokod")
    private Integer rokOd;

    /**
     * Forms the start of the period together with rokOd; neither value alone marks a month.
     */
    @Column(name = "mesicod")
    private Integer mesicOd;

    @Column(name = "rokdo")
    private Integer rokDo;

    @Column(name = "mesicdo")
    private Integer mesicDo;

    /** Srovnavaci (predchozi) obdobi. */
    @Column(name = "predrokod")
    private Integer predRokOd;

    /**
     * The comparison-period bounds follow the same pattern as the main four and can each be null
     * as well.
     */
    @Column(name = "predmesicod")
    private Integer predMesicOd;

    @Column(name = "predrokdo")
    private Integer predRokDo;

    @Column(name = "predmesicdo")
    private Integer predMesicDo;

    /** Cas posledniho vypoctu. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "datvypocet")
    private Calendar datVypocet;

    /** Typ vypoctu sestavy. */
    @Column(name = "typvypsestavyk")
    private String typVypSestavyK;

    /** Standardni sestava programu; ostatni jsou uzivatelske. */
    @Column(name = "standard", nullable = false)
    private boolean standard;

    @Override
    public String getKod() {
        return kod;
    }

    public String getTypSesK() {
        return typSesK;
    }

    public Integer getRokOd() {
        return rokOd;
    }

    public Integer getMesicOd() {
        return mesicOd;
    }

    public Integer getRokDo() {
        return rokDo;
    }

    public Integer getMesicDo() {
        return mesicDo;
    }

    public Integer getPredRokOd() {
        return predRokOd;
    }

    public Integer getPredMesicOd() {
        return predMesicOd;
    }

    public Integer getPredRokDo() {
        return predRokDo;
    }

    public Integer getPredMesicDo() {
        return predMesicDo;
    }

    public Calendar getDatVypocet() {
        return datVypocet;
    }

    /**
     * The only setter of the class. TemporalType.TIMESTAMP keeps both date and time, unlike the
     * DATE fields of Kurz and Inventura.
     */
    public void setDatVypocet(Calendar datVypocet) {
        this.datVypocet = datVypocet;
    }

    public String getTypVypSestavyK() {
        return typVypSestavyK;
    }

    /**
     * Primitive with nullable = false, so an unset flag reads as false, which marks a user report.
     */
    public boolean isStandard() {
        return standard;
    }
}
