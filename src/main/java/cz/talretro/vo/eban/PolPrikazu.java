/*
 * Payment order line entity in epolprikazu with id column idpolprikazu, tied to its Prikaz and to
 * the DoklFak it pays. It stores the amount, variable symbol, IBAN and due date. It has only
 * getters, and the prikaz link has none.
 */
package cz.talretro.vo.eban;

import java.util.Calendar;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.dok.DoklFak;

/**
 * Polozka platebniho prikazu: uhrada jednoho dokladu na ucet protistrany.
 */
@Entity
@Table(name = "epolprikazu")
@AttributeOverride(name = "id", column = @Column(name = "idpolprikazu"))
public class PolPrikazu extends WSAbstractValueObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idprikaz")
    private Prikaz prikaz;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddoklfak")
    private DoklFak doklFak;

    @Column(name = "castka", nullable = false)
    private double castka;

    @Column(name = "varsym")
    private String varSym;

    /** Ucet protistrany (IBAN). */
    @Column(name = "iban")
    private String iban;

    /**
     * TemporalType.DATE keeps only the date, so the time fields of the Calendar are dropped on
     * save. Prikaz maps a column of the same name, and its datSplatZHlavicky flag says the header
     * date goes to every line.
     */
    @Temporal(TemporalType.DATE)
    @Column(name = "datsplat")
    private Calendar datSplat;

    public DoklFak getDoklFak() {
        return doklFak;
    }

    public double getCastka() {
        return castka;
    }

    public String getVarSym() {
        return varSym;
    }

    public String getIban() {
        return iban;
    }

    public Calendar getDatSplat() {
        return datSplat;
    }
}
