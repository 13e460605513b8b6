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
 * Umisteni uctu v sestave (formular 3108): ucty (kody, kod s hvezdickou na konci je zacatek kodu),
 * jejichz stav se zapocita do radku sestavy.
 */
@Entity
@Table(name = "uumisteniuctu")
@AttributeOverride(name = "id", column = @Column(name = "idumisteniuctu"))
public class UmisteniUctu extends WSAbstractValueObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idsestava")
    private Sestava sestava;

    /** Kod radku sestavy. */
    @Column(name = "radek")
    private String radek;

    /**
     * A list of account codes. A code ending in an asterisk matches every account that starts with
     * the part before it, e.g. 31* takes 311 and 315.
     */
    @Column(name = "ucty")
    private String ucty;

    public Sestava getSestava() {
        return sestava;
    }

    public String getRadek() {
        return radek;
    }

    public String getUcty() {
        return ucty;
    }
}
