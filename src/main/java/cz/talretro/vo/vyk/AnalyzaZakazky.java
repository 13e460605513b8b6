/*
 * Loads, read-only, only those vpohybnauctech rows whose idzakazky is not null, so each instance
 * is an account movement assigned to an order. Through @Synchronize, Hibernate flushes pending
 * uucetnizapis changes before it queries this entity.
 */
package cz.talretro.vo.vyk;

import cz.talretro.vo.ucto.Ucet;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;
import org.hibernate.annotations.Synchronize;

/**
 * Radek analyzy zakazky (jen pro cteni): pohyb na uctu zapsany na zakazku.
 */
@Entity
@Immutable
@Subselect("select * from vpohybnauctech where idzakazky is not null")
@Synchronize("uucetnizapis")
@AttributeOverride(name = "id", column = @Column(name = "idpohyb"))
public class AnalyzaZakazky extends UcetniZapisAbstract {

    /**
     * Loaded lazily from iducet, so reading the account's fields needs an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iducet")
    private Ucet ucet;

    @Column(name = "castkamd", nullable = false)
    private double castkaMD;

    @Column(name = "castkadal", nullable = false)
    private double castkaDal;

    public Ucet getUcet() {
        return ucet;
    }
}
