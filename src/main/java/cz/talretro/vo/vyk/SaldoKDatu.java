/*
 * Reads every vpohybnauctech row as a movement on an account, keyed by idpohyb, with its account
 * and both side amounts. The subselect itself has no date or account filter.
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
 * Saldo dokladu na saldokontnim uctu k datu (jen pro cteni): pohyb na saldokontnim uctu.
 */
@Entity
@Subselect("select * from vpohybnauctech")
@Synchronize("uucetnizapis")
@AttributeOverride(name = "id", column = @Column(name = "idpohyb"))
@Immutable
public class SaldoKDatu extends UcetniZapisAbstract {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iducet")
    private Ucet ucet;
    @Column(name = "castkamd", nullable = false)
    private double castkaMD;
    @Column(name = "castkadal", nullable = false)
    private double castkaDal;

    /**
     * The account is a lazy proxy until it is accessed, which needs an open session.
     */
    public Ucet getUcet() {
        return ucet;
    }

    public double getCastkaMD() {
        return castkaMD;
    }

    public double getCastkaDal() {
        return castkaDal;
    }
}
