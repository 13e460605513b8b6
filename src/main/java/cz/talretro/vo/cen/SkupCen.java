/*
 * Maps a price group row of cskupcen, with id column idskupcen, to a unique code and one price
 * level. The price level is fetched lazily, so it is loaded only when first accessed.
 */
package cz.talretro.vo.cen;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Cenikova skupina (individualni ceny) cenove hladiny.
 */
@Entity
@Table(name = "cskupcen")
@AttributeOverride(name = "id", column = @Column(name = "idskupcen"))
public class SkupCen extends WSAbstractValueObject implements WSKodable {

    @Column(name = "kod", unique = true)
    private String kod;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idcenhlad")
    private CenHlad cenHlad;

    @Override
    public String getKod() {
        return kod;
    }

    public CenHlad getCenHlad() {
        return cenHlad;
    }
}
