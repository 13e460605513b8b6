/*
 * Business-document line subclass of PolDokl in dpolobch, joined to dpoldokl by idpolobch. It adds
 * the ordering state objednatK, the owning DoklObch and mnozMjReal, which is the only field here
 * with a setter.
 */
package cz.talretro.vo.dok;

import java.math.BigDecimal;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Polozka obchodniho dokladu.
 */
@Entity
@Table(name = "dpolobch")
@PrimaryKeyJoinColumn(name = "idpolobch")
public class PolObch extends PolDokl {

    /** Stav objednani polozky, napr. {@code objednat.objednano}. */
    @Column(name = "objednatk")
    private String objednatK;

    public String getObjednatK() {
        return objednatK;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iddoklobch")
    private DoklObch doklObch;

    /** Mnozstvi, ktere uz realizace pozadavku na vydej vyhradila ze skladu. */
    @Column(name = "mnozmjreal", precision = 19, scale = 6)
    private BigDecimal mnozMjReal = BigDecimal.ZERO;

    public DoklObch getDoklObch() {
        return doklObch;
    }

    /**
     * Starts at BigDecimal.ZERO, like mnozMjSkl in PolDokl, so arithmetic on a new line needs no
     * null check; setMnozMjReal does not reject null.
     */
    public BigDecimal getMnozMjReal() {
        return mnozMjReal;
    }

    public void setMnozMjReal(BigDecimal mnozMjReal) {
        this.mnozMjReal = mnozMjReal;
    }
}
