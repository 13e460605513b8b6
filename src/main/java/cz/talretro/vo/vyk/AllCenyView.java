package cz.talretro.vo.vyk;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSViewVo;
import cz.talretro.vo.cen.Cenik;

import java.math.BigDecimal;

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
 * Radek prehledu individualnich cen firmy nebo cenikove skupiny (jen pro cteni).
 */
@Entity
@Subselect("select idcenik as idcenyview, idcenik, kod, cenazakl from ccenik")
@Synchronize("ccenik")
@AttributeOverride(name = "id", column = @Column(name = "idcenyview"))
@Immutable
public class AllCenyView extends WSAbstractValueObject implements WSViewVo {

    /**
     * The id equals idcenik, so there is one row per price list item. The entity is immutable, so
     * changes are never written back.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idcenik")
    private Cenik cenik;

    @Column(name = "kod")
    private String kod;

    @Column(name = "cenazakl")
    private BigDecimal cenaZakl;

    /**
     * Prepocte cenu do jine meny (neuklada se).
     *
     * @param koeficient jednotek meny za jednotku domaci meny
     */
    public void prepocti(BigDecimal koeficient) {
        // A null price stays null. The result rounds to two places half up, e.g. 123.456 times 1
        // gives 123.46. Each call rescales the already converted price.
        if (cenaZakl != null) {
            cenaZakl = cenaZakl.multiply(koeficient).setScale(2, java.math.RoundingMode.HALF_UP);
        }
    }
}
