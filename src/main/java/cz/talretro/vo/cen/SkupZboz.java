package cz.talretro.vo.cen;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import java.math.BigDecimal;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Skupina zbozi s cenovou hladinou, podle ktere se pocitaji ceny jejich ceniku.
 */
@Entity
@Table(name = "cskupzboz")
@AttributeOverride(name = "id", column = @Column(name = "idskupzboz"))
public class SkupZboz extends WSAbstractValueObject implements WSKodable {

    @Column(name = "kod", unique = true)
    private String kod;

    /**
     * Owning side of CenHlad.skupinyZbozi. Linking a group to a price level means setting this
     * field.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idcenhlad")
    private CenHlad cenHlad;

    @Override
    public String getKod() {
        return kod;
    }

    /** Prirazka k nakupni cene v procentech pro cenik skupiny. */
    @Column(name = "proczakl", precision = 19, scale = 4)
    private BigDecimal procZakl;

    /**
     * May be null. The column has scale 4, so 12.5 is stored as 12.5000.
     */
    public BigDecimal getProcZakl() {
        return procZakl;
    }
}
