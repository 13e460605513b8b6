/*
 * Invoice line subclass of PolDokl stored in dpolfak, whose primary key column idpolfak joins it
 * to the dpoldokl row. It adds totals, quantity, VAT rate, base and tax, the owning DoklFak and an
 * optional advance document it deducts. Most fields have only getters, and odpocetZaloha has no
 * accessor at all.
 */
package cz.talretro.vo.dok;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Polozka fakturacniho dokladu.
 */
@Entity
@Table(name = "dpolfak")
@PrimaryKeyJoinColumn(name = "idpolfak")
public class PolFak extends PolDokl {

    /**
     * Primitive double with nullable=false: a missing value cannot be represented, and a new
     * instance starts at 0.
     */
    @Column(name = "sumcelkem", nullable = false)
    private double sumCelkem;

    /**
     * Second total kept in its own column; both totals are doubles, so sums over many lines can
     * carry binary rounding error.
     */
    @Column(name = "sumcelkemmen", nullable = false)
    private double sumCelkemMen;

    /** Typ sazby DPH, napr. {@code typSzbDph.dphZakl}. */
    @Column(name = "typszbdphk")
    private String typSzbDphK;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddoklfak")
    private DoklFak doklFak;

    @Column(name = "nazev")
    private String nazev;

    @Column(name = "mnozmj", nullable = false)
    private double mnozMj;

    /** Sazba DPH v procentech. */
    @Column(name = "szbdph", nullable = false)
    private double szbDph;

    /** Zaklad DPH v domaci mene. */
    @Column(name = "sumzkl", nullable = false)
    private double sumZkl;

    /** DPH v domaci mene. */
    @Column(name = "sumdph", nullable = false)
    private double sumDph;

    /** Zaloha nebo zalohovy danovy doklad, ktery polozka odpocita. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idodpocetzaloha")
    private DoklFak odpocetZaloha;

    public double getSumCelkem() {
        return sumCelkem;
    }

    public double getSumCelkemMen() {
        return sumCelkemMen;
    }

    public DoklFak getDoklFak() {
        return doklFak;
    }

    public String getNazev() {
        return nazev;
    }

    public double getMnozMj() {
        return mnozMj;
    }

    public double getSzbDph() {
        return szbDph;
    }

    public double getSumZkl() {
        return sumZkl;
    }

    public double getSumDph() {
        return sumDph;
    }

    public String getTypSzbDphK() {
        return typSzbDphK;
    }
}
