/*
 * Read-only stock view mapped by @Subselect onto sskladkarta, so each loaded row is one stock card
 * with its item, warehouse and stavmj, and the card id is exposed as idstavskladu. The
 * three-argument constructor instead builds rows that are not loaded from the table.
 */
package cz.talretro.vo.skl;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSViewVo;
import cz.talretro.vo.cen.Cenik;
import cz.talretro.vo.dok.Bsp;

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
 * Stav zbozi ceniku na skladu (jen pro cteni); business logika stavu k datu plni radky stavem
 * spoctenym k zadanemu datu.
 */
@Entity
@Immutable
@Subselect("select idskladkarta as idstavskladu, idcenik, idsklad, stavmj from sskladkarta")
@Synchronize("sskladkarta")
@AttributeOverride(name = "id", column = @Column(name = "idstavskladu"))
public class StavSkladu extends WSAbstractValueObject implements WSViewVo {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idcenik")
    private Cenik cenik;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idsklad")
    private Bsp sklad;

    @Column(name = "stavmj")
    private BigDecimal stavMJ;

    /**
     * No-argument constructor used by JPA when it fills rows from the subselect.
     */
    public StavSkladu() {
    }

    public StavSkladu(Cenik cenik, Bsp sklad, BigDecimal stavMJ) {
        this.cenik = cenik;
        this.sklad = sklad;
        this.stavMJ = stavMJ;
        // The id comes from the price-list item, not from a stock card, so a row built for an item
        // whose id is 42 gets id 42 whatever the warehouse. A null cenik throws
        // NullPointerException here.
        setId(cenik.getId());
    }

    public Cenik getCenik() {
        return cenik;
    }

    public BigDecimal getStavMJ() {
        return stavMJ;
    }
}
