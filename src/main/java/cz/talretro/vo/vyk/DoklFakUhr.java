/*
 * Reads rows of the ddoklfak invoice table, keyed by iddoklfak, with module, partner firm, the
 * amount left to pay and the cancellation flag. The mapping has no filter, so cancelled and fully
 * paid invoices are loaded too, and callers must test isStorno and getJuhSum themselves.
 */
package cz.talretro.vo.vyk;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSViewVo;
import cz.talretro.vo.adr.Adresar;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Fakturacni doklad jako kandidat na uhradu (jen pro cteni) nad tabulkou fakturacnich dokladu.
 */
@Entity
@Table(name = "ddoklfak")
@AttributeOverride(name = "id", column = @Column(name = "iddoklfak"))
@Immutable
public class DoklFakUhr extends WSAbstractValueObject implements WSViewVo {

    /** Modul dokladu, napr. {@code FAV}. */
    @Column(name = "modul")
    private String modul;

    /**
     * The partner is a lazy proxy from idfirma and needs an open session when its fields are read.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idfirma")
    private Adresar firma;

    /** Zbyva uhradit v domaci mene. */
    @Column(name = "juhsum", nullable = false)
    private double juhSum;

    /**
     * This is a primitive column declared not null, so a null in the table fails the load instead
     * of reading as false.
     */
    @Column(name = "storno", nullable = false)
    private boolean storno;

    public String getModul() {
        return modul;
    }

    public Adresar getFirma() {
        return firma;
    }

    public double getJuhSum() {
        return juhSum;
    }

    public boolean isStorno() {
        return storno;
    }
}
