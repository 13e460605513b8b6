/*
 * Maps one package of a price-list item to table cbaleni: the owning item through the idcenik
 * foreign key and how many units the package holds. Cenik.getBaleni finds a package by id among
 * these.
 */
package cz.talretro.vo.cen;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Baleni polozky ceniku: kolik mernych jednotek obsahuje.
 */
@Entity
@Table(name = "cbaleni")
@AttributeOverride(name = "id", column = @Column(name = "idbaleni"))
public class Baleni extends WSAbstractValueObject {

    /**
     * Owning side of Cenik's baleni set (mappedBy "cenik"). The item is loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idcenik")
    private Cenik cenik;

    /** Pocet mernych jednotek v baleni. */
    @Column(name = "pocetmj", nullable = false)
    private double pocetMj;

    public double getPocetMj() {
        return pocetMj;
    }
}
