/*
 * Payment order header entity in eprikaz with id column idprikaz. It holds the bank account (a Bsp
 * through idbanka), currency, due date, state code and the name of the generated file. PolPrikazu
 * rows point to it through idprikaz. Every field except stavPrikazK has a setter, so the state
 * code is only read here.
 */
package cz.talretro.vo.eban;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.dok.Bsp;
import cz.talretro.vo.ucto.Mena;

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

/**
 * Platebni prikaz (k uhrade nebo k inkasu) bankovniho uctu: mena, datum splatnosti, stav odeslani a
 * jmeno souboru, do ktereho se prikaz vygeneroval.
 */
@Entity
@Table(name = "eprikaz")
@AttributeOverride(name = "id", column = @Column(name = "idprikaz"))
public class Prikaz extends WSAbstractValueObject {

    /** Bankovni ucet. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idbanka")
    private Bsp banka;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idmena")
    private Mena mena;

    /**
     * Stored as a date only, with the time part of the Calendar dropped; when datSplatZHlavicky is
     * true, this is the date every line gets.
     */
    @Temporal(TemporalType.DATE)
    @Column(name = "datsplat")
    private Calendar datSplat;

    /** Vsechny polozky dostanou datum splatnosti z hlavicky prikazu. */
    @Column(name = "datsplatzhlavicky", nullable = false)
    private boolean datSplatZHlavicky;

    /** Stav prikazu, napr. {@code elPrikazStav.odeslan}. */
    @Column(name = "stavprikazk")
    private String stavPrikazK;

    /**
     * Stays null on a new instance until setJmenoSoub assigns it.
     */
    @Column(name = "jmenosoub")
    private String jmenoSoub;

    public Bsp getBanka() {
        return banka;
    }

    public void setBanka(Bsp banka) {
        this.banka = banka;
    }

    public Mena getMena() {
        return mena;
    }

    public void setMena(Mena mena) {
        this.mena = mena;
    }

    public Calendar getDatSplat() {
        return datSplat;
    }

    public void setDatSplat(Calendar datSplat) {
        this.datSplat = datSplat;
    }

    public boolean isDatSplatZHlavicky() {
        return datSplatZHlavicky;
    }

    /**
     * Primitive with nullable=false, so a new instance starts with false.
     */
    public void setDatSplatZHlavicky(boolean datSplatZHlavicky) {
        this.datSplatZHlavicky = datSplatZHlavicky;
    }

    public String getStavPrikazK() {
        return stavPrikazK;
    }

    public String getJmenoSoub() {
        return jmenoSoub;
    }

    public void setJmenoSoub(String jmenoSoub) {
        this.jmenoSoub = jmenoSoub;
    }
}
