/*
 * Maps each vucetnidenik row as a whole journal entry keyed by iducetnizapis, with its debit and
 * credit accounts and the entry amount. One row is therefore an entire entry, not one side of it
 * as in the movement mappings. Pending uucetnizapis changes are flushed before queries through
 * @Synchronize.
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
 * Radek ucetniho deniku (jen pro cteni): zapis castky na strany MD a Dal dvou uctu.
 */
@Entity
@Subselect("select * from vucetnidenik")
@Synchronize("uucetnizapis")
@AttributeOverride(name = "id", column = @Column(name = "iducetnizapis"))
@Immutable
public class UcetniDenik extends UcetniZapisAbstract {

    /**
     * Both accounts are lazy proxies read from idmducet and iddalucet.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idmducet")
    private Ucet mdUcet;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddalucet")
    private Ucet dalUcet;
    @Column(name = "sumcelkem", nullable = false)
    private double sumCelkem;
    /**
     * This amount comes from the sumcelkemmen column beside sumCelkem. Both columns are declared
     * not null, so the view must return a number for each.
     */
    @Column(name = "sumcelkemmen", nullable = false)
    private double sumCelkemMen;

    public Ucet getMdUcet() {
        return mdUcet;
    }

    public Ucet getDalUcet() {
        return dalUcet;
    }

    public double getSumCelkem() {
        return sumCelkem;
    }

    public double getSumCelkemMen() {
        return sumCelkemMen;
    }
}
