/*
 * Read-only mapping of one stock-taking item row from spolinventury that joins a stock-taking to a
 * stock card and carries the counted and the recorded quantity for that card. @Immutable tells
 * Hibernate not to write changes to these rows, and both links load lazily.
 */
package cz.talretro.vo.skl;

import java.math.BigDecimal;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSViewVo;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Polozka inventury (jen pro cteni).
 */
@Entity
@Table(name = "spolinventury")
@AttributeOverride(name = "id", column = @Column(name = "idpolinventury"))
@Immutable
public class PolInventuraView extends WSAbstractValueObject implements WSViewVo {

    /**
     * A required link (nullable = false) to the stock-taking that owns this item; no getter in
     * this class exposes it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idinventura", nullable = false)
    private Inventura inventura;

    /**
     * A required link to the stock card that was counted, read through getSkladKarta.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idskladkarta", nullable = false)
    private SkladKarta skladKarta;

    /** Napocitane mnozstvi; null = jeste nenapocitano. */
    @Column(name = "mnozmjreal", precision = 19, scale = 6)
    private BigDecimal mnozMjReal;

    /** Evidovany stav skladove karty k datu inventury. */
    @Column(name = "mnozmjevid", precision = 19, scale = 6)
    private BigDecimal mnozMjEvid;

    public SkladKarta getSkladKarta() {
        return skladKarta;
    }

    public BigDecimal getMnozMjReal() {
        return mnozMjReal;
    }

    /**
     * Before comparing this with getMnozMjReal, check that value for null, since null marks an
     * item that has not been counted yet.
     */
    public BigDecimal getMnozMjEvid() {
        return mnozMjEvid;
    }
}
