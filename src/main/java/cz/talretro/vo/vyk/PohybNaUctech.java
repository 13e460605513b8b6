/*
 * Maps each vpohybnauctech row as one side of an accounting entry, keyed by idpohyb, with its
 * account, its counter-account and its MD and Dal amounts in two column pairs. @Synchronize makes
 * Hibernate flush pending uucetnizapis changes before it queries this entity.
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
 * Pohyb na uctu (jen pro cteni): jedna strana ucetniho zapisu, castka MD nebo Dal na uctu proti
 * protiuctu.
 */
@Entity
@Subselect("select * from vpohybnauctech")
@Synchronize("uucetnizapis")
@AttributeOverride(name = "id", column = @Column(name = "idpohyb"))
@Immutable
public class PohybNaUctech extends UcetniZapisAbstract {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iducet")
    private Ucet ucet;
    /**
     * The counter-account is read lazily from idprotiucet, like the account.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idprotiucet")
    private Ucet protiucet;
    @Column(name = "castkamd", nullable = false)
    private double castkaMD;
    @Column(name = "castkadal", nullable = false)
    private double castkaDal;
    /**
     * The ...Men pair mirrors castkaMD and castkaDal from the castkamdmen and castkadalmen
     * columns. All four are non-null primitives, so a null in the view fails the load.
     */
    @Column(name = "castkamdmen", nullable = false)
    private double castkaMDMen;
    @Column(name = "castkadalmen", nullable = false)
    private double castkaDalMen;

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
